package com.alvafen.persistence;

/**
 * Facts about the stored data.
 */
public final class PersistenceUtils {

    /**
     * Version of the layout of the stored data. A user saved with another version is fetched
     * again from the server.
     */
    private static final int DB_VERSION = 2;

    private PersistenceUtils() {
    }

    public static int getDBVersion() {
        return DB_VERSION;
    }
}
