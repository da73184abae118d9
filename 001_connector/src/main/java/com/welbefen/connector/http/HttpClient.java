/*
 * Performs one HTTP call with HttpURLConnection and returns the reply as a JSON object. Parameters
 * are URL-encoded into name=value pairs joined by &. Every method other than POST and PUT carries
 * them in the URL. The token and its type are stored once and reused as the Authorization header
 * by each call that asks for it. Any reply outside 2xx becomes an MxException carrying the status
 * and the server's code and message.
 */
package com.welbefen.connector.http;

import com.welbefen.connector.model.MxException;
import com.welbefen.connector.model.PostParameter;
import com.welbefen.connector.utils.UrlEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送 HTTP 请求：GET、DELETE 的参数放在查询串，POST、PUT 的参数作为表单提交
 */
public class HttpClient {

	/**
	 * Prefix of the Authorization header, so a token abc is sent as "Bearer abc" unless the type
	 * is changed.
	 */
	private String tokenType = "Bearer";

	/**
	 * Shared by every later request from this client until setToken replaces it.
	 */
	private String token;

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * method must already be upper case, since it is compared exactly; Account.api upper-cases it.
	 * params and headers must be non-null lists.
	 */
	public JSONObject request(String method, String url, List<PostParameter> params, List<PostParameter> headers, boolean withToken) throws MxException {
		StringBuilder query = new StringBuilder();
		for (PostParameter p : params) {
			if (p.getValue() == null)
				continue; // an unset value is left out, not sent as "null"
			if (query.length() > 0)
				query.append("&");
			query.append(UrlEncoder.encode(p.getName())).append("=").append(UrlEncoder.encode(p.getValue()));
		}
		// Case-sensitive, so a method such as PATCH sends its parameters in the query string.
		boolean form = method.equals("POST") || method.equals("PUT");
		try {
			// No ? is added for an empty query; a=1 and b="x y" give url?a=1&b=x+y.
			if (!form && query.length() > 0)
				url = url + "?" + query;
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// Set before the caller's headers, so an Authorization entry in headers replaces this
			// one.
			if (withToken)
				conn.setRequestProperty("Authorization", tokenType + " " + token);
			for (PostParameter h : headers)
				conn.setRequestProperty(h.getName(), h.getValue());
			if (form) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				// The form is written even when empty, giving a zero-length body.
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			int status = conn.getResponseCode();
			// Below 400 the body comes from the input stream; from 400 up it comes from the error
			// stream, which may be null, in which case read returns "".
			String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream()).trim();
			if (status / 100 != 2) {
				// A JSON object body supplies code and message. Otherwise, for example a 502 with
				// an HTML page, the error code falls back to the status and the message to the raw
				// body.
				JSONObject error = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
				throw new MxException(status, error.optInt("code", status), error.optString("message", body));
			}
			// A 2xx with an empty body, such as 204, yields an empty object instead of a parse
			// error.
			return body.length() == 0 ? new JSONObject() : new JSONObject(body);
		} catch (IOException e) {
			// Network and parse failures both become MxException with status and error code left
			// at -1.
			throw new MxException(e);
		} catch (JSONException e) {
			throw new MxException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			// Copies 4096-byte chunks until read reports end of stream, then decodes all bytes as
			// UTF-8 at once, so multi-byte characters split across chunks stay intact.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
		}
		return out.toString("UTF-8");
	}
}
