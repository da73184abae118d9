/*
 * Passes its body straight to TextMessage and adds nothing else.
 */
package com.welbefen.connector.ocu;

public class HtmlMessage extends TextMessage {
	
	public HtmlMessage(String body) {
		super(body);
	}

}
