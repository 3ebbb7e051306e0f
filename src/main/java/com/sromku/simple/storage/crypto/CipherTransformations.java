/*
 * Assembles cipher transformation strings of the form algorithm/mode/padding, as accepted by
 * javax.crypto.Cipher.getInstance. Each string joins an Algorithm, a Mode and a Padding value with
 * slashes. Combinations are built for AES, DES, DESede and RSA.
 */
package com.sromku.simple.storage.crypto;

/**
 * The Transformation name is made from several building blocks: Algorithm, Feedback, and Padding.
 */
public class CipherTransformations {

	/**
	 * Final without an initializer, so it must be assigned exactly once in the static block below.
	 */
	public static final String AES_CBC_PKCS5_TRANSFORMATION;

	static {
		//AES
		String aesCbcNoPaddingTransformation = Algorithm.AES + "/" + Mode.CBC + "/" + Padding.NoPadding;
		// CBC mode needs an IV when the cipher is initialised, and PKCS5 padding lets input of any
		// length fill whole blocks.
		AES_CBC_PKCS5_TRANSFORMATION = Algorithm.AES + "/" + Mode.CBC + "/" + Padding.PKCS5Padding;
		String aesEcbNoPaddingTransformation = Algorithm.AES + "/" + Mode.ECB + "/" + Padding.NoPadding;
		String aesEcbPkcs5Transformation = Algorithm.AES + "/" + Mode.ECB + "/" + Padding.PKCS5Padding;

		//DES
		String desCbcNoPaddingTransformation = Algorithm.DES + "/" + Mode.CBC + "/" + Padding.NoPadding;
		String desCbcPkcs5Transformation = Algorithm.DES + "/" + Mode.CBC + "/" + Padding.PKCS5Padding;
		String desEcbNoPaddingTransformation = Algorithm.DES + "/" + Mode.ECB + "/" + Padding.NoPadding;
		String desEcbPkcs5Transformation = Algorithm.DES + "/" + Mode.ECB + "/" + Padding.PKCS5Padding;

		//Desede
		String desedeCbcNoPaddingTransformation = Algorithm.DESede + "/" + Mode.CBC + "/" + Padding.NoPadding;
		String desedeCbcPkcs5Transformation = Algorithm.DESede + "/" + Mode.CBC + "/" + Padding.PKCS5Padding;
		String desedeEcbNoPaddingTransformation = Algorithm.DESede + "/" + Mode.ECB + "/" + Padding.NoPadding;
		String desedeEcbPkcs5Transformation = Algorithm.DESede + "/" + Mode.ECB + "/" + Padding.PKCS5Padding;

		//RSA
		String rsaEcbPkcs1PaddingTransformation = Algorithm.RSA + "/" + Mode.ECB + "/" + Padding.PKCS1Padding;
		String rsaEcbOaepWithSha1AndMgf1PaddingTransformation = Algorithm.RSA + "/" + Mode.ECB + "/" + Padding.OAEPWithSHA_1AndMGF1Padding;
		String rsaEcbOaepWithSha256AndMgf1PaddingTransformation = Algorithm.RSA + "/" + Mode.ECB + "/" + Padding.OAEPWithSHA_256AndMGF1Padding;
	}

}
