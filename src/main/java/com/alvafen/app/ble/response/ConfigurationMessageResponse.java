/*
 * Wraps one configuration register's value as an int that cannot change after construction.
 */
package com.alvafen.app.ble.response;

/**
 * The value of one configuration register.
 */
public class ConfigurationMessageResponse extends MessageResponse {
    private final int configValue;

    public ConfigurationMessageResponse(int configValue) {
        this.configValue = configValue;
    }

    public int getConfigValue() {
        return configValue;
    }
}
