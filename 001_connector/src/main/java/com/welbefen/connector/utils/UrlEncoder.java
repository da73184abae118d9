/*
 * Form-style UTF-8 percent-encoding, used by HttpClient for parameter names and values.
 */
package com.welbefen.connector.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {

	/**
	 * UTF-8 的 URL 编码，null 仍为 null
	 */
	public static String encode(String s) {
		if (s == null)
			return null;
		try {
			// Spaces become + and reserved characters are escaped, so "a b&c" encodes to a+b%26c.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
