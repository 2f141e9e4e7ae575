/*
 * Encodes bytes on one line with java.util.Base64; null input throws NullPointerException.
 */
package com.sysator.metaq.utils;

/**
 * Base64 编码（标准字母表，不换行）
 */
public class Base64 {

	public static String getBASE64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
