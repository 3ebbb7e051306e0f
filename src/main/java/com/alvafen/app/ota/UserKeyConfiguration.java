/*
 * Holds two integer settings, both 0 until a properties file or stream sets them; load reports
 * whether the source could be read.
 */
package com.alvafen.app.ota;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * How an update is confirmed and applied: read from a properties file
 * ({@code confirmation_method}, {@code upgrade_behaviour}).
 */
public class UserKeyConfiguration {
    private int confirmationMethod = 0;
    private int upgradeBehaviour = 0;

    public UserKeyConfiguration() {
    }

    /**
     * A missing or unreadable file returns false and leaves both values as they were.
     */
    public boolean load(String path) {
        try (InputStream stream = new FileInputStream(path)) {
            return load(stream);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes the stream itself, even when reading fails.
     */
    public boolean load(InputStream stream) {
        final Properties properties = new Properties();
        try {
            properties.load(stream);
        } catch (IOException e) {
            return false;
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        // Missing or non-numeric keys keep the current value: " 2 " is trimmed to 2, while "two"
        // leaves the value unchanged.
        confirmationMethod = parse(properties.getProperty("confirmation_method"), confirmationMethod);
        upgradeBehaviour = parse(properties.getProperty("upgrade_behaviour"), upgradeBehaviour);
        return true;
    }

    private static int parse(String value, int fallback) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public int getConfirmationMethod() {
        return confirmationMethod;
    }

    public int getUpgradeBehaviour() {
        return upgradeBehaviour;
    }
}
