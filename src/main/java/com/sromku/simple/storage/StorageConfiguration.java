/*
 * Settings copied from a Builder by the private constructor and exposed only through getters.
 * Builder has no setters, so build always gives an 8192 buffer size, encryption off, and a null
 * key and IV.
 */
package com.sromku.simple.storage;

/**
 * Storage configuration
 */
public class StorageConfiguration {

	private int bufferSize;
	private boolean encryptionEnabled;
	private byte[] secretKey;
	private byte[] iv;
	
	public int getBufferSize() {
		return bufferSize;
	}
	
	public byte[] getSecretKey() {
		return secretKey;
	}
	
	public byte[] getIv() {
		return iv;
	}
	
	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}
	
	private StorageConfiguration(Builder builder) {
		this.bufferSize = builder.bufferSize;
		this.encryptionEnabled = builder.encryptionEnabled;
		this.secretKey = builder.secretKey;
		this.iv = builder.iv;
	}

	/**
	 * Storage configuration builder
	 */
	public static class Builder {
		
		public Builder() {
		}
		
		/**
		 * Defaults copied by build into the configuration.
		 */
		private int bufferSize = 8192;
		private boolean encryptionEnabled = false;
		private byte[] secretKey = null;
		private byte[] iv = null;
		
		public StorageConfiguration build() {
			StorageConfiguration configuration = new StorageConfiguration(this);
			return configuration;
		}
	}
}
