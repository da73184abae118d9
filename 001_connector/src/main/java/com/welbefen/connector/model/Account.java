/*
 * Base of all accounts. The get, post, put and delete helpers funnel into api, which copies the
 * optional arrays into mutable lists. api lets the subclass hook rewrite the URL, parameters and
 * headers, then hands everything to the one HttpClient this account owns.
 */
package com.welbefen.connector.model;

import com.welbefen.connector.http.HttpClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 所有账号的基类：整理参数和请求头，经 beforeRequest 处理后由 client 发送
 */
public abstract class Account {

	/**
	 * One client per account, so a token set on it applies to every later call made through this
	 * account.
	 */
	protected HttpClient client = new HttpClient();

	protected JSONObject get(String url) throws MxException {
		return get(url, null);
	}

	/**
	 * params may be null, meaning no parameters; GET, PUT and DELETE always send the token.
	 */
	protected JSONObject get(String url, PostParameter[] params) throws MxException {
		return api(url, "GET", params, null, true);
	}

	protected JSONObject post(String url, PostParameter[] params, boolean withToken) throws MxException {
		return post(url, params, null, withToken);
	}

	protected JSONObject post(String url, PostParameter[] params, PostParameter[] headers, boolean withToken) throws MxException {
		return api(url, "POST", params, headers, withToken);
	}

	protected JSONObject put(String url, PostParameter[] params) throws MxException {
		return api(url, "PUT", params, null, true);
	}

	protected JSONObject delete(String url, PostParameter[] params) throws MxException {
		return api(url, "DELETE", params, null, true);
	}

	/**
	 * @param withToken
	 *            是否带上 client 的 token
	 */
	protected JSONObject api(String url, String method, PostParameter[] params, PostParameter[] headers, boolean withToken) throws MxException {
		// Fresh lists on each call, so beforeRequest may add or remove entries without touching
		// the caller's arrays.
		List<PostParameter> paramsList = new ArrayList<PostParameter>();
		List<PostParameter> headersList = new ArrayList<PostParameter>();
		if (params != null)
			paramsList.addAll(Arrays.asList(params));
		if (headers != null)
			headersList.addAll(Arrays.asList(headers));
		// Must run before sending: the returned URL is the one requested, so a subclass that
		// returns the path unchanged sends a relative URL.
		url = beforeRequest(url, paramsList, headersList);
		// Upper-casing lets callers pass "post" and still get the form body chosen by HttpClient.
		return client.request(method.toUpperCase(), url, paramsList, headersList, withToken);
	}

	/**
	 * 发送前处理地址、参数和请求头，返回要请求的地址
	 */
	protected String beforeRequest(String url, List<PostParameter> paramsList, List<PostParameter> headersList) {
		// Default keeps the path as given.
		return url;
	}
}
