package com.sromku.simple.storage.crypto;

/**
 * Cipher algorithm names as javax.crypto.Cipher takes them.
 */
public enum Algorithm {
	AES, DES, DESede, RSA
}
