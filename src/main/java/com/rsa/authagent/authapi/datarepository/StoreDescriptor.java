/*
 * Reads the store type and data file paths from an agent configuration once, at construction, and
 * falls back to a fixed default for each key the configuration lacks. The getters only return
 * those values.
 */
package com.rsa.authagent.authapi.datarepository;

import com.rsa.authagent.authapi.config.AgentProperties;

/**
 * The store type and the data files of an agent configuration:
 * RSA_STORE_TYPE, RSA_CONFIG_FILE (binary server status), RSA_OPTIONS_FILE
 * (text options, optional), RSA_STATUS_FILE (saved realm state) and
 * RSA_SECRET_FILE (node secret).
 */
public class StoreDescriptor {
    /**
     * Kept so that holders of the descriptor can read other keys from the same configuration.
     */
    private final AgentProperties properties;
    private final String storeType;
    private final String configPath;
    private final String optionsPath;
    private final String statusPath;
    private final String secretPath;

    public StoreDescriptor(AgentProperties properties) {
        this.properties = properties;
        // Each value is copied out here, so later changes to the properties object do not reach
        // this descriptor.
        storeType = properties.getProperty("RSA_STORE_TYPE", "file");
        configPath = properties.getProperty("RSA_CONFIG_FILE", "rsa_config.dat");
        optionsPath = properties.getProperty("RSA_OPTIONS_FILE", "rsa_options.txt");
        statusPath = properties.getProperty("RSA_STATUS_FILE", "rsa_status.dat");
        secretPath = properties.getProperty("RSA_SECRET_FILE", "rsa_secret.dat");
    }

    public AgentProperties getProperties() {
        return properties;
    }

    public String getStoreType() {
        return storeType;
    }

    public String getConfigPath() {
        return configPath;
    }

    public String getOptionsPath() {
        return optionsPath;
    }

    public String getStatusPath() {
        return statusPath;
    }

    public String getSecretPath() {
        return secretPath;
    }
}
