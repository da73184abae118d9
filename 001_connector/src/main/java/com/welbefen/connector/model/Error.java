/*
 * Immutable outcome pair; the tests expect code 409 with the server's text when a department code
 * already exists.
 */
package com.welbefen.connector.model;

/**
 * 组织架构操作的结果：code 为 0 表示成功，否则为服务器的错误码与信息
 */
public class Error {

	private int code;

	private String message;

	public Error(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
