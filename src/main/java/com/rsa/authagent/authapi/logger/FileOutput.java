package com.rsa.authagent.authapi.logger;

/** Output to the named file; a missing name gives the logger's default file. */
public class FileOutput extends LoggerOutput {
    public FileOutput(String fileName) {
        super(FILE, fileName);
    }
}
