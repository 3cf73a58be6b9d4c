package com.rsa.authagent.authapi.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The agent configuration: a properties file. A file that cannot be read
 * leaves every key at the default of its reader.
 */
public class AgentProperties extends Properties {
    /** The default configuration file, in the working directory. */
    public static final String DEFAULT_NAME = "rsa_api.properties";

    private final String name;

    public AgentProperties() {
        this(DEFAULT_NAME);
    }

    public AgentProperties(String name) {
        this.name = name;
        try (InputStream in = new FileInputStream(name)) {
            load(in);
        } catch (IOException e) {
            // no configuration: the readers' defaults apply
        }
    }

    /** The file this configuration was read from. */
    public String getName() {
        return name;
    }
}
