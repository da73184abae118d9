/*
 * Implements the OAuth authorization-code flow over the inherited AppAccount request helpers,
 * sending tokens as Bearer credentials. authorize builds the start URL that the user is sent to.
 * getAccessTokenByCode then trades the returned code for a token and installs it on the shared
 * client, so later requests from this account carry it.
 */
package com.welbefen.connector.app;

import com.welbefen.connector.http.AccessToken;
import com.welbefen.connector.model.MxException;
import com.welbefen.connector.model.PostParameter;
import com.welbefen.connector.utils.AppConfig;

import java.net.URLEncoder;
import java.util.List;

public class AppOauthAccount extends AppAccount {

	public AppOauthAccount() {
		// The token type is set first so that the token stored later by getAccessTokenByCode goes
		// out as a Bearer credential.
		client.setTokenType("Bearer");
	}

	/**
	 * 用code换取accessToken
	 * 
	 * @param code
	 *            authorize方法获取的code
	 * @throws MxException
	 */
	public AccessToken getAccessTokenByCode(String code) throws MxException {
		AccessToken token = new AccessToken(post(AppConfig.getValue("access_token_url"), new PostParameter[] { new PostParameter("app_id", appId), new PostParameter("app_secret", appSecret),
				new PostParameter("grant_type", "authorization_code"), new PostParameter("code", code), new PostParameter("redirect_uri", redirectUri) }, false));

		// Calling this replaces the client's token, so every later request made through this
		// account uses the newly issued token.
		client.setToken(token.getAccessToken());
		return token;
	}

	/**
	 * APP获得AccessToken的url构造成认证的起始url
	 * 
	 * @param response_type
	 *            如果是Server-Side方式，那么值为code，如果是User-Agent方式，那么值为token
	 * @return 返回认证的起始url
	 * @throws MxException
	 */
	public String authorize(String response_type) throws MxException {
		// No params or headers are passed because only the URL is wanted. The redirect URI is
		// URL-encoded because it is itself a URL inside a query parameter. The one-argument encode
		// uses the platform default charset.
		return beforeRequest(authorizeUrl.trim(), null, null) + "?app_id=" + appId.trim() + "&redirect_uri=" + URLEncoder.encode(redirectUri.trim()) + "&response_type=" + response_type;
	}

	@Override
	protected String beforeRequest(String url, List<PostParameter> paramsList, List<PostParameter> headersList) {
		return super.beforeRequest(url, paramsList, headersList);
	}
}
