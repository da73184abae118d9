/*
 * Wraps the access_token string from a token response; a response without that key fails
 * construction with MxException.
 */
package com.welbefen.connector.http;

import com.welbefen.connector.model.MxException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken {

	private String accessToken;

	public AccessToken(JSONObject json) throws MxException {
		try {
			this.accessToken = json.getString("access_token");
		} catch (JSONException e) {
			throw new MxException(e);
		}
	}

	public String getAccessToken() {
		return accessToken;
	}
}
