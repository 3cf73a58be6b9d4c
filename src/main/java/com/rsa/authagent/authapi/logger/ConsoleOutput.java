package com.rsa.authagent.authapi.logger;

/** Output to the console. */
public class ConsoleOutput extends LoggerOutput {
    public ConsoleOutput() {
        super(CONSOLE, null);
    }
}
