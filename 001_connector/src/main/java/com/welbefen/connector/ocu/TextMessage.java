/*
 * Plain-text message; the tests show it sent with content_type 0.
 */
package com.welbefen.connector.ocu;

public class TextMessage implements Message {

	private String body;

	public TextMessage(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
