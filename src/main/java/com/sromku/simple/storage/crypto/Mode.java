package com.sromku.simple.storage.crypto;

/**
 * Cipher feedback modes as javax.crypto.Cipher takes them.
 */
public enum Mode {
	CBC, ECB
}
