/*
 * Immutable name/value pair used for both parameters and headers; HttpClient skips a parameter
 * whose value is null.
 */
package com.welbefen.connector.model;

/**
 * 请求参数或请求头：名称与值
 */
public class PostParameter {

	private String name;

	private String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public PostParameter(String name, int value) {
		// Stores the decimal text, so 3 becomes "3".
		this(name, String.valueOf(value));
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
