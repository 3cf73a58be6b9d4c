/*
 * Wraps log4j for its subclasses. It maps level numbers to log4j levels and attaches named console
 * or file appenders to a logger. A null or empty pattern falls back to a layout of date, padded
 * level, last part of the category, and message.
 */
package com.rsa.authagent.authapi.logger;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

/**
 * Shared log4j plumbing of AgentLogger and AgentDebugger: level names and
 * numbers, and the console and file outputs of a logger.
 */
public abstract class AbstractLogger {
    public static final String LOG_OFF = "OFF";
    public static final String LOG_DEBUG = "DEBUG";
    public static final String LOG_INFO = "INFO";
    public static final String LOG_WARN = "WARN";
    public static final String LOG_ERROR = "ERROR";
    public static final String LOG_FATAL = "FATAL";

    private static final String DEFAULT_PATTERN = "%d %-5p %c{1} - %m%n";

    protected AbstractLogger() {
    }

    /** The log4j level of a level number, or null for an unknown number. */
    protected static Level makeLevel(int levelNumber) {
        // Level.toLevel returns the given default when the number matches no log4j level, so
        // callers get null and must handle it.
        return Level.toLevel(levelNumber, null);
    }

    protected static void removeAllOutputs(Logger logger) {
        logger.removeAllAppenders();
    }

    protected static void setConsoleOutput(String appenderName, String pattern, Logger logger) {
        addAppender(new ConsoleAppender(makeLayout(pattern)), appenderName, logger);
    }

    protected static void setFileOutput(String fileName, String appenderName, String pattern, Logger logger) {
        try {
            // The true argument appends to an existing log file instead of truncating it.
            addAppender(new FileAppender(makeLayout(pattern), fileName, true), appenderName, logger);
        } catch (IOException e) {
            // A file that cannot be opened is reported through the logger itself, to whatever
            // appenders it still has, instead of being thrown to the caller.
            logger.error("cannot open log file " + fileName + ": " + e.getMessage());
        }
    }

    protected static void configLogger(String propertiesFile) {
        PropertyConfigurator.configure(propertiesFile);
    }

    private static Layout makeLayout(String pattern) {
        return new PatternLayout(pattern == null || pattern.length() == 0 ? DEFAULT_PATTERN : pattern);
    }

    private static void addAppender(Appender appender, String appenderName, Logger logger) {
        appender.setName(appenderName);
        // Removing any appender of the same name first makes a repeated call replace the output
        // instead of adding a second one that would write each line twice.
        logger.removeAppender(appenderName);
        logger.addAppender(appender);
    }
}
