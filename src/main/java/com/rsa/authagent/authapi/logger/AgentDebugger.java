package com.rsa.authagent.authapi.logger;

import com.rsa.authagent.authapi.config.AgentProperties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LocationInfo;

//////////////////////////////////////////////////////////////////////////////////
//
//  NAME: AgentDebugger
//
//  DESCRIPTION:    AgentDebugger supports two forms of debug message logging: entry and exit
//  message logging, to support "tracing" through an interface.
//
//  Two types of logging are supported for each
//  form: all and those registered as "flow" messages.
//  In all tracing may generate many messages, while flow supports only "key" points.
//
//  In all cases this class supports enabling debugging, and checking the status of
//  the debug flag.
//
//  The verbosity of the logging is controlled by the debug flags, and the location
//  of the messages is controlled by the logging methods. Additionally, AgentDebugger
//  supports directing debug messages to files and the console.
//
///////////////////////////////////////////////////////////////////////////////

public class AgentDebugger extends AbstractLogger {

    // DebugFilter flags for selecting which debug messages to log
    public static final int DEBUG_NORMAL = 0x01;
    public static final int DEBUG_ENTRY = 0x02;
    public static final int DEBUG_EXIT = 0x04;
    public static final int DEBUG_FLOW = 0x08;
    public static final int DEBUG_ALL = 0x0F;

    // Private constants for internal use
    private static final String DEFAULT_LOG4J_PROPERTIES = "RsaApiDebugL4J.properties";
    private static final String FILE_APPENDER = "rsaAPIDebugFileAppender";
    private static final String CONSOLE_APPENDER = "rsaAPIDebugConsoleAppender";
    private static final String FQCN = AgentDebugger.class.getName();

    private static int logLevel = 10000;
    private static int debugFilters = 0;
    private static boolean debugLocation = false;
    private static String debugFile = null;
    private static Logger theOneLogger = null;

    // ---------------------------------------------
    // Static initializer section
    // ---------------------------------------------
    static {
        theOneLogger = Logger.getLogger(AgentDebugger.class);
        loadAgentProperties(); // set log file level, name, and target (file or console)
    }

    // -------------------------------------------------
    // implementation of the accessors for log4j
    // -------------------------------------------------

    // ////////////////////////////////////////////////////////////////////////////
    // isDebugEnabled
    // Purpose: Tells if debugging is enabled.
    // Parms: none
    // Returns: true if debugging is enabled.
    // ////////////////////////////////////////////////////////////////////////////
    public static boolean isDebugEnabled() {
        return (logLevel != Integer.MAX_VALUE);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // enableDebug
    // Purpose: Enables debugging.
    // Parms: flag - turns logging on and off
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static synchronized void enableDebug(boolean flag) {
        if (flag) {
            setLogLevel(10000);
        } else {
            setLogLevel(Integer.MAX_VALUE);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // addDebugFilter
    // Purpose: Adds values to the debug filter. This works so that more than one
    // type of message can be logged. Multiple values can be joined by a
    // logical OR operation. For example:
    // A call to:
    //
    // addDebugFilter( AgentDebugger.DEBUG_EXIT );
    // then:
    // addDebugFilter( AgentDebugger.DEBUG_NORMAL );
    //
    // Is the same as doing:
    //
    // addDebugFilter( AgentDebugger.DEBUG_EXIT |
    // AgentDebugger.DEBUG_NORMAL );
    //
    // Parms: filter - debug filter
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static synchronized void addDebugFilter(int filter) {
        debugFilters |= (filter & DEBUG_ALL);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // getDebugFilter
    // Purpose: Gets the debug filter
    // Parms: none
    // Returns: The debug filter.
    // ////////////////////////////////////////////////////////////////////////////
    public static int getDebugFilter() {
        return debugFilters;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // clearDebugFilters
    // Purpose: Clears all debug filters
    // Parms: none
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static synchronized void clearDebugFilters() {
        debugFilters = 0;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // addOutput
    // Makes outputting debug information flexible. Can output to the console or
    // to a file.
    // Must install at least one output type by calling this add method
    // before any Debugging will happen.
    //
    // Parms: output - where to log the output
    // Returns: none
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
                output.setOutputName("rsa_api_debug.log");
            }
            setFileOutput(output.getOutputName());
            break;
        default:
            break;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // removeAllOutputs
    // Purpose: Removes all log output destinations.
    // Parms: none
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static synchronized void removeAllOutputs() {
        removeAllOutputs(theOneLogger);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // formatHex
    // Purpose: Method for showing the primitive byte[] array as a formatted hex array.
    // Parms: values - the bytes to format, header - text to put in front
    // Returns: the formatted string
    // ////////////////////////////////////////////////////////////////////////////
    public static String formatHex(byte[] values, String header) {
        String headString = header;

        // Default to simple header if none provided
        if (headString == null) {
            headString = "Bytes: \n";
        }

        StringBuffer hex = new StringBuffer(headString);

        if (isDebugEnabled() && checkFilter(DEBUG_FLOW)) {
            for (int i = 0; i < values.length; i++) {
                int b = 0xFF & values[i];
                hex.append(Integer.toHexString(b) + " "); // returns hex
            }
        } else {
            hex.append("formatHex disabled");
        }
        return hex.toString();
    }

    // ------------------------------------------------------------------------------
    // trace method supporting strings
    // ------------------------------------------------------------------------------

    /**
     * trace method for logging messages to log4j
     *
     * @param msg the message to log
     */
    public static void trace(String msg) {
        if (isDebugEnabled()) {
            log(10000, msg);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // traceEntry
    // Purpose: When enabled, logs debug entry messages.
    // Used for tracing the flow of message entries into library entry points.
    // Parms: msg - the message to log
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static void traceEntry(String msg) {
        if (isDebugEnabled() && checkFilter(DEBUG_ENTRY)) {
            AgentDebugger.trace(msg);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // traceExit
    // Purpose: When enabled, logs debug exit messages.
    // Used for tracing the flow of return codes and messages exiting
    // library entry points.
    //
    // Parms: msg - the message to log
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static void traceExit(String msg) {
        if (isDebugEnabled() && checkFilter(DEBUG_EXIT)) {
            AgentDebugger.trace(msg);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // traceFlow
    // Purpose: Used to log only the key flow messages.
    // Parms: msg - the message to log
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static void traceFlow(String msg) {
        if (isDebugEnabled() && checkFilter(DEBUG_FLOW)) {
            AgentDebugger.trace(msg);
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // traceNormal
    // Purpose: Catch all to log logic branching and low level flow messages, as
    // well as anything else of interest not caught by other debug levels.
    // Parms: msg - the message to log
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    public static void traceNormal(String msg) {
        if (isDebugEnabled() && checkFilter(DEBUG_NORMAL)) {
            AgentDebugger.trace(msg);
        }
    }

    // ------------------------------------------------------------------------------
    // trace method supporting primitives
    // ------------------------------------------------------------------------------

    /**
     * trace method for logging messages to log4j
     *
     * @param intMsg the value to log
     */
    public static void trace(int intMsg) {
        if (isDebugEnabled() && checkFilter(DEBUG_ALL)) {
            log(10000, intMsg);
        }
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

        // debug on/off, true enables debugging
        propVal = props.getProperty("RSA_ENABLE_DEBUG", "");
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            enableDebug(true);
        } else {
            enableDebug(false);
        }

        // method locator for debug messages, yes enables
        propVal = props.getProperty("RSA_DEBUG_LOCATION", "");
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            debugLocation = true;
        } else {
            debugLocation = false;
        }

        // debug to console on/off, yes enables
        propVal = props.getProperty("RSA_DEBUG_TO_CONSOLE", "");
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            addOutput(new ConsoleOutput());
        }

        // debug to file on/off, yes enables
        // the debug log file will go to this file
        debugFile = props.getProperty("RSA_DEBUG_FILE", "rsa_api_debug.log");
        propVal = props.getProperty("RSA_DEBUG_TO_FILE", "");
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            addOutput(new FileOutput(debugFile));
        }

        // set the debug filter
        clearDebugFilters();
        propVal = props.getProperty("RSA_DEBUG_ENTRY", "");
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            addDebugFilter(DEBUG_ENTRY);
        }
        propVal = props.getProperty("RSA_DEBUG_EXIT", "");
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            addDebugFilter(DEBUG_EXIT);
        }
        propVal = props.getProperty("RSA_DEBUG_FLOW", "");
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            addDebugFilter(DEBUG_FLOW);
        }
        propVal = props.getProperty("RSA_DEBUG_NORMAL", "");
        if (propVal.equalsIgnoreCase("yes") || propVal.equalsIgnoreCase("true")) {
            addDebugFilter(DEBUG_NORMAL);
        }
    }

    // -------------------------------------------------
    // Special accessor for log4j
    // -------------------------------------------------

    // ////////////////////////////////////////////////////////////////////////////
    // getLogLevel
    // Purpose: Returns the internal log level number
    // note: This is generally true for log levels of debug, info, warn,
    // error, fatal. In the case the log is off it is Integer.MAX_VALUE.
    // Parms: none
    // Returns: level, integer
    // ////////////////////////////////////////////////////////////////////////////
    protected static int getLogLevel() {
        return logLevel;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // setLogLevel
    // Purpose: Sets the RSA_LOG_LEVEL and thus the level number
    // Parms: levelNumber, integer
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    protected static synchronized void setLogLevel(int levelNumber) {

        Level level = makeLevel(levelNumber);
        if (level != null) {
            logLevel = level.toInt();
            theOneLogger.setLevel(level);
        }
    }

    // -------------------------------------------------
    // implementation of the log method for log4j
    // -------------------------------------------------

    // ////////////////////////////////////////////////////////////////////////////
    // log
    // Purpose: Generic log method; writes the message at debug level.
    //
    // Parms: levelNumber - not used, messages are always logged at debug level.
    // message - message to log
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    protected static void log(int levelNumber, String message) {
        String msg = message;

        if (debugLocation) {
            msg = formatLocationMsg(msg);
        }

        theOneLogger.log(Level.DEBUG, msg);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // log
    // Purpose: Generic logging method that has been overloaded to allow int
    // types
    // Parms: levelNumber - not used, messages are always logged at debug level.
    // message - value to log
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    protected static void log(int levelNumber, int message) {
        String msg = String.valueOf(message);

        if (debugLocation) {
            msg = formatLocationMsg(msg);
        }

        theOneLogger.log(Level.DEBUG, msg);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Private Implementation
    // ////////////////////////////////////////////////////////////////////////////
    private AgentDebugger() { // never used

    }

    private static void setConsoleOutput() {
        setConsoleOutput(CONSOLE_APPENDER, "", theOneLogger);
    }

    private static void setFileOutput(String debugFileName) {
        setFileOutput(debugFileName, FILE_APPENDER, "", theOneLogger);
    }

    private static boolean checkFilter(int flag) {
        int bitwiseRes = 0;
        bitwiseRes = (debugFilters & flag);
        if (bitwiseRes != 0) {
            return true;
        }
        return false;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // configLogger
    // Purpose: Configures the logger from the default log4j properties file.
    // Parms: none
    // Returns: none
    // ////////////////////////////////////////////////////////////////////////////
    private static void configLogger() {
        configLogger(DEFAULT_LOG4J_PROPERTIES);
    }

    private static String formatLocationMsg(String msg) {
        String strMsg = msg;
        Throwable t = new Throwable();
        LocationInfo li = new LocationInfo(t, FQCN + ".");

        String className = li.getClassName();
        String fileName = className.substring(className.lastIndexOf(".") + 1);
        strMsg = fileName + "." + li.getMethodName() + "():" + li.getLineNumber() + " - " + strMsg;
        return strMsg;
    }
}
