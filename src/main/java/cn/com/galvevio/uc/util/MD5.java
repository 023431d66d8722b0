/*
 * Turns a string into its MD5 digest, written out as hex text.
 */
package cn.com.galvevio.uc.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5 {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of str (32 characters). Null if the digest can't be
	 * made.
	 */
	public static String EncoderByMD5(String str) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// A null str throws NullPointerException here, and the catches below don't handle it.
			byte[] digest = md5.digest(str.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer(32);
			for (int i = 0; i < digest.length; i++) {
				// Masking after the shift removes the sign bits Java carries in for negative
				// bytes: byte -1 gives (-1 >> 4) & 0x0f = 15, which is written as 'f'.
				sb.append(Character.forDigit((digest[i] >> 4) & 0x0f, 16));
				sb.append(Character.forDigit(digest[i] & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			UiUtils.log(MD5.class.getSimpleName(), "EncoderByMD5: " + e);
		} catch (UnsupportedEncodingException e) {
			UiUtils.log(MD5.class.getSimpleName(), "EncoderByMD5: " + e);
		}
		return null;
	}
}
