package com.sromku.simple.storage;

import android.os.Environment;

import java.io.File;

/**
 * This is a wrapper of external storage class
 */
public class ExternalStorage extends BaseStorage {

    /**
     * Package-private, so instances come from SimpleStorage.
     */
    ExternalStorage() {
        // prevent instantiation
    }

    @Override
    protected String getDirectoryPath(String directoryName) {
        return getRootPath() + File.separator + directoryName;
    }

    /**
     * The relative path is resolved against the external storage root, the same root getRootPath
     * returns, and not against a named directory.
     */
    @Override
    protected String getFilePathInDirectory(String relativeDirectoryPath, String filename) {
        String directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        return directoryPath + File.separator + relativeDirectoryPath + File.separator + filename;
    }

    protected String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Checks if the external storage mounted
     *
     * @return <code>true</code> if mounted, otherwise <code>false</code>
     */
    public boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }
}
