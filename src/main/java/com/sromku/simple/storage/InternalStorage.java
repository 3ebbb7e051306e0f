package com.sromku.simple.storage;

import android.content.Context;

import java.io.File;

/**
 * This is a wrapper of android's internal storage
 */
public class InternalStorage extends BaseStorage {

	/**
	 * Null until setContext is called, so every path lookup needs it set first.
	 */
	private Context context;
	
	InternalStorage() {
		// prevent instantiation
	}
	
	@Override
	public boolean isDirectoryExists(String name) {
		// Context.getDir creates the private directory if it is missing, so the directory it
		// would return ("app_" + name under the data directory) is looked up directly.
		File file = new File(context.getApplicationInfo().dataDir, "app_" + name);
	    if (file.exists()) {
			return true;
		}
		return false;
	}

	@Override
	protected String getDirectoryPath(String name) {
		File directory = context.getDir(name, Context.MODE_PRIVATE);
		return directory.getAbsolutePath();
	}

	@Override
	protected String getFilePathInDirectory(String directoryName, String filename) {
		String parentPath = context.getDir(directoryName, Context.MODE_PRIVATE).getAbsolutePath();
		return parentPath + File.separator + filename;
	}

	/*
	 * The context is used to resolve the internal storage directories
	 */
	void setContext(Context context) {
		this.context = context; 
	}
}
