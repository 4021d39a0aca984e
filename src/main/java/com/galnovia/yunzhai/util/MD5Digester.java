package com.galnovia.yunzhai.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Digester {

	/** The 16-byte MD5 of the text; a null text counts as empty. */
	public static byte[] getMD5Str(String str) {
		try {
			return MessageDigest.getInstance("MD5").digest(
					(str == null ? "" : str).getBytes(Charset.forName("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The MD5 of the text as 32 upper-case hex digits, the form fids take everywhere else. */
	public static String md5sum(String str) {
		final StringBuilder sb = new StringBuilder();
		for (byte b : getMD5Str(str)) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
