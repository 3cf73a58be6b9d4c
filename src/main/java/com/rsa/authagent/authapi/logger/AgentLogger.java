package com.rsa.authagent.authapi.logger;

import com.rsa.authagent.authapi.config.AgentProperties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

////////////////////////////////////////////////////////////////////////////////
//
//  NAME: AgentLogger
//
//  DESCRIPTION: Supports the logging facilities for the authentication agent.
//  The API has the methods fatal, error, warn, info and log each of
//  which determine the nature of the message.   Each of these
//  routines are connected indirectly to this agent's internal log
//  routine.  Log levels include fatal, error, warn, info, debug and off.
//
/////////////////////////////////////////////////////////////////////////////////

public class AgentLogger extends AbstractLogger {

    // ------------------------------------------
    // fields
    // ------------------------------------------
    private static final String FILE_APPENDER = "rsaAPIFileAppender";
    private static final String CONSOLE_APPENDER = "rsaAPIConsoleAppender";
    private static int logLevel = 20000;
    private static String logFile = null;
    private static Logger theOneLogger = null;
    private static final String DEFAULT_LOG4J_PROPERTIES = "";

    // ---------------------------------------------
    // Static initializer section
    // ---------------------------------------------
    static {
        theOneLogger = Logger.getLogger(AgentLogger.class);
        loadAgentProperties(); // set log file level, name, and target (file or console)
    }

    // -------------------------------------------------
    // implementation of the accessor for log4j
    // -------------------------------------------------

    // ////////////////////////////////////////////////////////////////////////////
    // getLogLevel
    // Purpose: Returns the internal log level number
    // note: This is generally true for log levels of debug, info, warn, error,
    // fatal. In the case the log is off it is Integer.MAX_VALUE.
    // Parms: none
    // Returns: level, integer
    // ////////////////////////////////////////////////////////////////////////////
    public static int getLogLevel() {
        return logLevel;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // setLogLevel
    // Purpose: Sets the RSA_LOG_LEVEL and thus the level number
    // Parms: levelNumber, integer
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static synchronized void setLogLevel(int levelNumber) {
        Level logLvl = makeLevel(levelNumber);

        if (logLvl != null) {
            logLevel = logLvl.toInt();
            theOneLogger.setLevel(logLvl);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // addOutput
    // Purpose: This method add's outputs that can be subscribed to by the logger.
    // Parms: output object to subscribe to.
    // Returns: None
    //
    // ////////////////////////////////////////////////////////////////////////////
    public static synchronized void addOutput(LoggerOutput output) {
        if (output == null) {
            return;
        }

        switch (output.getOutputType()) {
        case 1:
            setConsoleOutput();
            break;
        case 2:
            String fileName = output.getOutputName();
            if (fileName == null || fileName.length() == 0) {
                output.setOutputName("rsa_api.log");
            }
            setFileOutput(output.getOutputName());
            break;
        default:
            break;
        }
    }

    // -------------------------------------------------
    // implementation of the log method for log4j
    // -------------------------------------------------

    // ////////////////////////////////////////////////////////////////////////////
    //
    // info method for logging messages to log4j
    //
    // @param msg
    // @return void
    // ////////////////////////////////////////////////////////////////////////////
    public static void info(String msg) {
        log(20000, msg);
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // warn method for logging messages to log4j
    //
    // @param msg
    // @return void
    //
    // ////////////////////////////////////////////////////////////////////////////
    public static void warn(String msg) {
        log(30000, msg);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // error method for logging messages to log4j
    //
    // @param msg
    // @return void
    //
    // ////////////////////////////////////////////////////////////////////////////
    public static void error(String msg) {
        log(40000, msg);
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // fatal method for logging messages to log4j
    //
    // @param msg
    // @return void
    // ////////////////////////////////////////////////////////////////////////////
    public static void fatal(String msg) {
        log(50000, msg);
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // log method for logging messages to log4j
    //
    // @param msg
    // @return void
    //
    // ////////////////////////////////////////////////////////////////////////////
    public static void log(int levelNumber, String message) {
        if (checkLogOff()) {
            return;
        }

        Level _levelNumber = makeLevel(levelNumber);
        if (_levelNumber == null) {
            _levelNumber = Level.INFO;
        }
        theOneLogger.log(_levelNumber, message);
    }

    // ////////////////////////////////////////////////////////////////////////////
    //
    // log method for logging messages to log4j (method overload)
    //
    // @param msg
    // @return void
    //
    // ////////////////////////////////////////////////////////////////////////////
    public static void log(int levelNumber, int message) {
        if (checkLogOff()) {
            return;
        }

        String msg = String.valueOf(message);
        Level _levelNumber = makeLevel(levelNumber);
        if (_levelNumber == null) {
            _levelNumber = Level.INFO;
        }

        theOneLogger.log(_levelNumber, msg);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // removeAllOutputs
    // Purpose: Removes all logger output file defs
    // Parms: none
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static synchronized void removeAllOutputs() {
        removeAllOutputs(theOneLogger);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // loadAgentProperties
    // Purpose: Loads agent properties from a default AgentProperties instance
    // Parms: none
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static void loadAgentProperties() {
        AgentProperties props = new AgentProperties();
        loadAgentProperties(props);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // loadAgentProperties
    // Purpose: Loads agent properties from the supplied (AgentProperties)
    // Parms: instance of (AgentProperties)
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static synchronized void loadAgentProperties(AgentProperties props) {
        if (props == null) {
            return;
        }

        // remove all outputs before creating new ones
        removeAllOutputs();

        String propVal = "";

        // log level - if not set then LOG_INFO will prevail
        propVal = props.getProperty("RSA_LOG_LEVEL", LOG_INFO);
        logLevel = 20000;

        // set the log level
        if (propVal.equalsIgnoreCase(LOG_OFF)) {
            logLevel = Integer.MAX_VALUE;
        }
        if (propVal.equalsIgnoreCase(LOG_DEBUG)) {
            logLevel = 10000;
        }
        if (propVal.equalsIgnoreCase(LOG_INFO)) {
            logLevel = 20000;
        }
        if (propVal.equalsIgnoreCase(LOG_WARN)) {
            logLevel = 30000;
        }
        if (propVal.equalsIgnoreCase(LOG_ERROR)) {
            logLevel = 40000;
        }
        if (propVal.equalsIgnoreCase(LOG_FATAL)) {
            logLevel = 50000;
        }
        // reset the prop to the new value
        setLogLevel(logLevel);

        // log to console on/off, yes enables
        propVal = props.getProperty("RSA_LOG_TO_CONSOLE", "");
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            addOutput(new ConsoleOutput());
        }

        // log to file on/off, yes enables
        // the log file will go to this file
        logFile = props.getProperty("RSA_LOG_FILE", "rsa_api.log");
        propVal = props.getProperty("RSA_LOG_TO_FILE", "YES"); // defaults to YES
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            addOutput(new FileOutput(logFile));
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Private Implementation
    // ////////////////////////////////////////////////////////////////////////////
    private AgentLogger() { // never used
    }

    private static void setConsoleOutput() {
        setConsoleOutput(CONSOLE_APPENDER, "", theOneLogger);
    }

    private static void setFileOutput(String logFileName) {
        setFileOutput(logFileName, FILE_APPENDER, "", theOneLogger);
    }

    private static void configLogger() {
        configLogger(DEFAULT_LOG4J_PROPERTIES);
    }

    /** Tells whether logging is turned off */
    private static boolean checkLogOff() {
        if (logLevel == Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }
}
