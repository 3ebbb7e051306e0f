/*
 * Maps each padding constant to the transformation name that Cipher expects. The constructor
 * argument is needed because names with hyphens cannot be Java identifiers, so their constants use
 * underscores instead.
 */
package com.sromku.simple.storage.crypto;

/**
 * Cipher paddings; toString gives the name javax.crypto.Cipher takes.
 */
public enum Padding {
	NoPadding("NoPadding"),
	PKCS1Padding("PKCS1Padding"),
	PKCS5Padding("PKCS5Padding"),
	OAEPWithSHA_1AndMGF1Padding("OAEPWithSHA-1AndMGF1Padding"),
	OAEPWithSHA_256AndMGF1Padding("OAEPWithSHA-256AndMGF1Padding");

	private final String transformationName;

	Padding(String transformationName) {
		this.transformationName = transformationName;
	}

	@Override
	public String toString() {
		return transformationName;
	}
}
