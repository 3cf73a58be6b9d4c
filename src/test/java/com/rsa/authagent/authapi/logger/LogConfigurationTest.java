/*
 * Loads AgentLogger and AgentDebugger settings from a properties file written to a temporary
 * folder, writes lines through them and reads the output file back. The checks show which lines
 * the configured level and trace filters let through.
 */
package com.rsa.authagent.authapi.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.authagent.authapi.config.AgentProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

public class LogConfigurationTest {
    private static AgentProperties configuration(Path dir, String lines) throws Exception {
        return new AgentProperties(Files.writeString(dir.resolve("agent.properties"), lines).toString());
    }

    /**
     * Both loggers hold their settings statically across tests, so each test ends by reloading
     * them from AgentProperties("none") and dropping all outputs.
     */
    @After
    public void restoreDefaults() {
        AgentLogger.loadAgentProperties(new AgentProperties("none"));
        AgentDebugger.loadAgentProperties(new AgentProperties("none"));
        AgentLogger.removeAllOutputs();
    }

    @Test
    public void logLevelAndFileComeFromTheConfiguration() throws Exception {
        Path dir = Files.createTempDirectory("log");
        Path log = dir.resolve("agent.log");
        AgentLogger.loadAgentProperties(configuration(dir,
                "RSA_LOG_LEVEL=WARN\nRSA_LOG_TO_FILE=yes\nRSA_LOG_FILE=" + log + "\n"));
        // WARN lets the warning through and filters the info line, which ranks below it.
        AgentLogger.warn("warned line");
        AgentLogger.info("informed line");
        String written = Files.readString(log);
        assertTrue(written.contains("warned line"));
        assertFalse("below the configured level", written.contains("informed line"));
    }

    @Test
    public void traceFiltersComeFromTheConfiguration() throws Exception {
        Path dir = Files.createTempDirectory("log");
        Path log = dir.resolve("debug.log");
        // Flow tracing is on and entry tracing is not set. The location setting puts the calling
        // class and method before each message, as the first assertion checks.
        AgentDebugger.loadAgentProperties(configuration(dir, "RSA_ENABLE_DEBUG=yes\nRSA_DEBUG_TO_FILE=true\n"
                + "RSA_DEBUG_FILE=" + log + "\nRSA_DEBUG_FLOW=yes\nRSA_DEBUG_LOCATION=yes\n"));
        AgentDebugger.traceFlow("flow line");
        AgentDebugger.traceEntry("entry line");
        String written = Files.readString(log);
        assertTrue(written, written.contains("LogConfigurationTest.traceFiltersComeFromTheConfiguration():"));
        assertTrue(written.contains("flow line"));
        assertFalse("the entry filter is off", written.contains("entry line"));
    }
}
