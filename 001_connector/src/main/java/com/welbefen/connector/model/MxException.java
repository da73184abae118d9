/*
 * Reports why a request failed. The cause constructor leaves both codes at -1. HttpClient uses the
 * three-value form for non-2xx replies.
 */
package com.welbefen.connector.model;

/**
 * 请求失败：HTTP 状态码，以及服务器返回的错误码与错误信息。未得到应答时状态码为 -1。
 */
public class MxException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode = -1;

	private int errorCode = -1;

	private String error;

	public MxException(Exception cause) {
		super(cause);
		// Mirrors the cause's message, so getError is null when the cause had none.
		this.error = cause.getMessage();
	}

	public MxException(int statusCode, int errorCode, String error) {
		super(error);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.error = error;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getError() {
		return error;
	}
}
