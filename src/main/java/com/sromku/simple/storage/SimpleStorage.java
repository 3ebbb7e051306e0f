package com.sromku.simple.storage;

import android.content.Context;

/**
 * This is a simple external/Internal storage access in android
 */
public class SimpleStorage {

	private static ExternalStorage externalStorage;
	private static InternalStorage internalStorage;
	private static StorageConfiguration configuration;
	private static SimpleStorage instance;

	/**
	 * Fills the static fields that the static getters return, including the default configuration.
	 */
	private SimpleStorage() {
		configuration = new StorageConfiguration.Builder().build();
		internalStorage = new InternalStorage();
		externalStorage = new ExternalStorage();
	}
	
	/**
	 * Null until one of the other static getters has created the instance.
	 */
	public static StorageConfiguration getConfiguration() {
		return configuration;
	}
	
	/**
	 * Get external storage class which allow you to perform storage operations
	 * @see ExternalStorage
	 */
	public static ExternalStorage getExternalStorage() {
		getInstance();
		return externalStorage;
	}
	
	/**
	 * Get internal storage class which allow you to perform storage operations,
	 * bound to the given context
	 * @see InternalStorage
	 */
	public static InternalStorage getInternalStorage(Context context) {
		// Every caller shares one internal storage, so the context set by the latest call applies
		// to all holders.
		getInstance();
		internalStorage.setContext(context);
		return internalStorage;
	}
	
	/**
	 * Get an instance of the {@link SimpleStorage}
	 */
	private static SimpleStorage getInstance() {
		if (instance == null) {
			instance = new SimpleStorage();
		}
		return instance;
	}
	
	/**
	 * Checks if the external storage mounted
	 * @return <code>true</code> if mounted, otherwise <code>false</code>
	 */
	/**
	 * True when the external storage is mounted with write access.
	 */
	public static boolean isExternalStorageWritable() {
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageMounted() {
		getInstance();
		return externalStorage.isExternalStorageMounted();
	}
}
