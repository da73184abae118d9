/*
 * Signs data with key as a Base64 HMAC-SHA1 digest over UTF-8 bytes; OcuAccountTest builds its
 * expected signatures the same way.
 */
package com.welbefen.connector.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACSHA1 {

	/**
	 * @return data 以 key 做 HMAC-SHA1 签名后的 Base64 文本（UTF-8）
	 */
	public static String getSignature(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			// Every Java platform must provide HmacSHA1 and UTF-8, so these checked failures are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
