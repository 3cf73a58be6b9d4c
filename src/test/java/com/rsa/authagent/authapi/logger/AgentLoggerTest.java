/*
 * JUnit 3 tests that drive AgentLogger's static log level and output list. Only the two level
 * tests assert anything, namely that getLogLevel returns the value just set. The other tests only
 * send messages, whose text says whether they are expected to appear. Because the logger is static
 * and shared, several tests set the level back to 20000 at the end so later tests log at that
 * level.
 */
package com.rsa.authagent.authapi.logger;

import junit.framework.TestCase;

public class AgentLoggerTest extends TestCase {
	/**
	 * JUnit 3 passes the test method name through this constructor.
	 */
	public AgentLoggerTest( String strTestName ) {
		super( strTestName );
	}

	public void testSetLogLevel() {
		int nExpectedLevel = 50000;
		// At level 50000, the 40000 message is expected to be dropped and the 50000 one shown.
		AgentLogger.setLogLevel(nExpectedLevel);
		assertEquals(nExpectedLevel, AgentLogger.getLogLevel());
		AgentLogger.log(40000,
			"At testSetLogLevel: This should never happen.");
		AgentLogger.log(50000,
			"At testSetLogLevel: This is a FATAL message.");
		AgentLogger.setLogLevel(20000);
	}

	public void testGetLogLevel() {
		int nExpectedLevel = Integer.MAX_VALUE;
		// Integer.MAX_VALUE is above every level used here, so even the info message is expected
		// to be suppressed.
		AgentLogger.setLogLevel(nExpectedLevel);
		assertEquals(nExpectedLevel, AgentLogger.getLogLevel());
		AgentLogger.info("At testGetLogLevel: This should never happen.");
		AgentLogger.setLogLevel(20000);
	}

	public void testLogStringI() {
		AgentLogger.log(30000,
			"At testLogStringI: This is an WARN message.");
	}

	public void testAddOutputI() {
		AgentLogger.removeAllOutputs();
		AgentLogger.addOutput(LoggerOutput.CONSOLE_OUTPUT);
		AgentLogger.info("At testAddOutputI: Sending output to the Console only.");
	}

	public void testAddOutputIString() {
		String strFileName = "mylog.log";
		AgentLogger.removeAllOutputs();
		// The file name appears only in the message text and is not given to addOutput.
		AgentLogger.addOutput(LoggerOutput.FILE_OUTPUT);
		AgentLogger.info("At testAddOutputIString: Sending output to <" + strFileName + "> only.");
	}

	public void testLogString() {
		AgentLogger.info("At testLogString: This is an INFO message.");
		AgentLogger.log(10000,
			"At testLogString: This DEBUG message should never be seen.");
	}

	public void testLogI() {
		AgentLogger.log(20000, 99);
	}


	public void testRemoveAllOutputs() {
		AgentLogger.removeAllOutputs();
		// With every output removed, this message has no destination.
		AgentLogger.info("At testRemoveAllOutputs: This should never happen because of no output.");
	}

	public void testLoadAgentProperties() {
		AgentLogger.loadAgentProperties();
		AgentLogger.info("At testLoadAgentProperties: This is an INFO message.");
	}

	public void testLoadAgentPropertiesString() {
	}

	// Another test on log level
	public void testLogII() {
		// Each step raises the level one band, from 10000 to 50000, and the text of each second
		// message says it is expected to be filtered out.
		AgentLogger.setLogLevel(10000);
		AgentLogger.info("Everyone is happy");
		AgentLogger.log(10000, "Debug msg 1");
		AgentLogger.setLogLevel(20000);
		AgentLogger.log(10000, "should not see Debug msg 2");
		AgentLogger.info("Info msg 1");
		AgentLogger.setLogLevel(30000);
		AgentLogger.info("should not see Info msg 2");
		AgentLogger.warn("Warn msg 1");
		AgentLogger.setLogLevel(40000);
		AgentLogger.warn("should not see Warn msg 2");
		AgentLogger.error("Error msg 1");
		AgentLogger.setLogLevel(50000);
		AgentLogger.error("should not see Error msg 2");
		AgentLogger.fatal("Fatal msg 1");
		AgentLogger.setLogLevel(Integer.MAX_VALUE);
		AgentLogger.fatal("should not see Fatal msg 2");
	}

    static {
        // Runs once when the test class is loaded, before any test method.
        AgentLogger.info("Hello " + AgentLogger.class.getName() + ".");
    }

}
