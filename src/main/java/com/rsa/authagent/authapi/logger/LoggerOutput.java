/*
 * Pairs an output type, CONSOLE or FILE, with a name that file outputs use as their path; the
 * console subclass passes no name. The two constants are shared instances.
 */
package com.rsa.authagent.authapi.logger;

/**
 * An output that AgentLogger or AgentDebugger writes to: the console or a file.
 */
public class LoggerOutput {
    public static final int CONSOLE = 1;
    public static final int FILE = 2;

    public static final LoggerOutput CONSOLE_OUTPUT = new ConsoleOutput();
    public static final LoggerOutput FILE_OUTPUT = new FileOutput(null);

    private final int outputType;
    private String outputName;

    protected LoggerOutput(int outputType, String outputName) {
        this.outputType = outputType;
        this.outputName = outputName;
    }

    public int getOutputType() {
        return outputType;
    }

    public String getOutputName() {
        return outputName;
    }

    /**
     * The name can still be changed after construction, and that includes the shared constants.
     */
    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }
}
