/*
 * String helpers for decoding request values and normalising empty input.
 */
package com.welbefen.connector.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StringUtil {

	/**
	 * 按路径解码：%XX 解码，+ 保持不变（Base64 签名中含 +），null 仍为 null
	 */
	public static String pathDecode(String s) throws UnsupportedEncodingException {
		// "a%2Bb+c" becomes "a+b+c", whereas URLDecoder alone would turn the literal + into a
		// space.
		return s == null ? null : URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
	}

	/**
	 * null、空串和 "null" 都视为 null
	 */
	public static String nullString(String s) {
		return s == null || s.isEmpty() || "null".equals(s) ? null : s;
	}
}
