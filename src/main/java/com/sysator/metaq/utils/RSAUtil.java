/*
 * Encrypts bytes with an RSA private key that is read from the classpath on first use and cached,
 * so the result can be decrypted with the matching public key.
 */
package com.sysator.metaq.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.Cipher;

/**
 * RSA 私钥加密（1024 位，PKCS#1 填充，每块不超过 117 字节）；
 * 私钥在 classpath 的 rsa_private_key.pem，公钥在 rsa_public_key.pem，供手机端解密
 */
public class RSAUtil {

	private static PrivateKey privateKey;

	public static byte[] encryptDataByPrivateKey(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getPrivateKey());
			// doFinal treats the whole input as one block, so data longer than the padding allows
			// fails and surfaces as the IllegalStateException below; callers must pass at most one
			// block.
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("RSA加密失败", e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls load the key only once; a missing resource makes
	 * the Scanner throw NullPointerException.
	 */
	private static synchronized PrivateKey getPrivateKey() throws GeneralSecurityException {
		if (privateKey == null) {
			String pem = new Scanner(RSAUtil.class.getResourceAsStream("/rsa_private_key.pem"), "UTF-8").useDelimiter("\\A").next();
			// Dropping the BEGIN and END lines leaves Base64 text with line breaks, which the MIME
			// decoder skips; the bytes must be PKCS#8 DER, or generatePrivate throws.
			byte[] der = java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		}
		return privateKey;
	}
}
