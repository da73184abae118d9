/*
 * Connects one configured account to a messaging API: it sends text, article and HTML messages to
 * listed users or to everyone, verifies signed incoming servlet requests, and reads user data.
 * Article messages first upload each resource article to obtain a resource_id and are sent only if
 * every upload succeeds. Every outgoing request passes through beforeRequest, which prefixes
 * rootUrl and apiPrefix, sets the client token and adds a timestamp header. checkSignature pulls
 * the signature and mx_sso_token from the request, then picks one of two HMAC schemes keyed with
 * ocuSecret. Two pieces of state live across calls on one instance: the disabledCookie flag, which
 * an open_id request sets, and the lazily built cache of User setters.
 */
package com.welbefen.connector.ocu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.welbefen.connector.model.Account;
import com.welbefen.connector.model.MxException;
import com.welbefen.connector.model.PostParameter;
import com.welbefen.connector.utils.HMACSHA1;
import com.welbefen.connector.utils.OcuConfig;
import com.welbefen.connector.utils.StringUtil;
import com.welbefen.connector.utils.UrlEncoder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class OcuAccount extends Account {
	
	static Logger log = Logger.getLogger(OcuAccount.class.getName());

	// Message Type
	private static final int TEXT = 0; // 文本类型
	/**
	 * These codes are sent as the content_type parameter of a message.
	 */
	private static final int ARTICLE = 1;// 图文类型
	private static final int HTML = 4;// HTML类型

	protected String ocuId;
	protected String ocuSecret;

	protected String rootUrl;
	protected String apiPrefix;
	protected String clientAccesToken;
	/**
	 * When true, getMxSsoToken also accepts the token from a header or a request parameter. An
	 * open_id request sets it to true, and it stays true for later calls on this instance.
	 */
	protected boolean disabledCookie;

	/**
	 * Maps each public User setter name to its Method. It is built on first use by getUserInfo or
	 * getUserByDeptCodes.
	 */
	private Map<String, Method> userMethods;

	public OcuAccount() {
		super();
		this.disabledCookie = false;
		// All settings are read from OcuConfig once here; the setters below can replace them
		// later. The secret and token are masked in log output.
		this.ocuId = OcuConfig.getValue("OcuID");
		this.ocuSecret = OcuConfig.getValue("OcuSecret");
		this.rootUrl = OcuConfig.getValue("root_url");
		this.apiPrefix = OcuConfig.getValue("api_prefix");
		this.clientAccesToken = OcuConfig.getValue("ClientAccessToken");
		log.debug("ocuId=" + ocuId);
		log.debug("ocuSecret=" + (ocuSecret == null ? null : "******"));
		log.debug("rootUrl=" + rootUrl);
		log.debug("apiPrefix=" + apiPrefix);
	}
	
	/**
	 * Send the message to the users.
	 * 
	 * @param message
	 * @param userArrays
	 * @return
	 */
	public boolean sendMessageToUsers(Message message, List<String> userArrays) {
		// Receivers are joined with commas, for example ["a","b"] becomes "a,b".
		String users = usersListToString(userArrays);
		log.debug("users=" + users);
		return sendMessageToUsersStr(message, users);
	}

	/**
	 * Send the message to the users.
	 * 
	 * @param message
	 * @param users
	 * @return
	 */
	public boolean sendMessageToUsersStr(Message message, String users) {
		boolean result = false;

		// The class match is exact, so any other message class or subclass sends nothing and
		// returns false.
		if (message.getClass().equals(TextMessage.class)) {
			result = post(message, TEXT, false, users);
		} else if (message.getClass().equals(ArticleMessage.class)) {
			// If any resource upload fails, the message is not sent at all.
			if (sendResourceForId((ArticleMessage) message))
				result = post(message, ARTICLE, false, users);
		} else if (message.getClass().equals(HtmlMessage.class)) {
			result = post(message, HTML, false, users);
		}

		return result;
	}

	/**
	 * Send the message to the public.
	 * 
	 * @return
	 */
	public boolean sendMessageToPublic(Message message) {

		boolean result = false;

		if (message.getClass().equals(TextMessage.class)) {
			result = post(message, TEXT, true, null);
		} else if (message.getClass().equals(ArticleMessage.class)) {
			if (sendResourceForId((ArticleMessage) message))
				result = post(message, ARTICLE, true, null);
		} else if (message.getClass().equals(HtmlMessage.class)) {
			result = post(message, HTML, true, null);
		}

		return result;
	}

	/**
	 * Posts every article of type "resource" and stores the returned resource_id on the article,
	 * so the message is changed in place. It stops at the first failure, leaving ids already set
	 * on earlier articles. A resource_id that is not a JSON integer fails the cast and also
	 * returns false.
	 */
	private boolean sendResourceForId(ArticleMessage message) {
		List<Article> articles = message.getArticles();
		for (Article art : articles) {
			if ("resource".equals(art.getType())) {
				Resource re = art.getResource();
				try {
					JSONObject resource = post(
							"/conversations/ocu_resources",
							new PostParameter[] {
									new PostParameter("title", re.getTitle()),
									new PostParameter("sub_title", re
											.getSubTitle()),
									new PostParameter("author", re.getAuthor()),
									new PostParameter("create_time", re
											.getCreateTime()),
									new PostParameter("pic_url", re.getPicUrl()),
									new PostParameter("content", re
											.getContent()) }, true);
					art.setResourceId("" + (Integer) resource.get("resource_id"));
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 校验请求签名，成功返回 mx_sso_token，否则返回null.
	 * 
	 * 
	 * @return
	 */
	public String checkSignature(HttpServletRequest request) {

		String signed = null;
		String timestamp = null;
		String nonce = null;
		String mx_sso_token = null;
		String login_name = null;

		if (request != null) {
			try {
				// The signature comes from the signed parameter, or from token when signed is
				// absent, and is URL-encoded so it compares against the encoded expected values.
				signed = UrlEncoder.encode(StringUtil
						.pathDecode(getSigned(request)));

				timestamp = request.getParameter("timestamp");
				nonce = request.getParameter("nonce");
				login_name = request.getParameter("login_name");
				mx_sso_token = StringUtil.pathDecode(getMxSsoToken(request));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}

		// All four values must be present; login_name is optional and only selects the scheme.
		if (signed == null || mx_sso_token == null || timestamp == null || nonce == null) {
			return null;
		}

		log.info("signed=" + signed);
		log.info("timestamp=" + timestamp);
		log.info("nonce=" + nonce);
		log.info("login_name=" + login_name);

		boolean check_success = false;
		// The v1 check is used when there is no login_name or an open_id is present; otherwise v2
		// also binds the login name and token into the signature.
		if (login_name == null || request.getParameter("open_id") != null) {
			check_success = checkv1(timestamp, nonce, signed);
		} else {
			check_success = checkv2(timestamp, nonce, login_name, mx_sso_token,
					signed);
		}

		if (check_success) {
			return mx_sso_token;
		} else {
			return null;
		}
	}

	// 默认是GET请求
	public User getUserInfo(String openId) {

		if (userMethods == null) {
			createUserMethods();
		}
		try {
			JSONObject json = this.get("/oauth/user_info/"+openId);
			
			Iterator iter = json.keys();
			User user = new User();
			while (iter.hasNext()) {

				String key = (String) iter.next();
				Object obj = json.get(key);
				// A JSON null reaches the setter as an empty string.
				Object value = "";
				if (obj != null && !obj.equals(JSONObject.NULL)) {
					value = obj;
				}

				// Example: key login_name becomes Login_name, and setLogin_name is looked up. Keys
				// with no matching setter are skipped. A value whose type does not fit the
				// setter's parameter makes invoke throw, and the method returns null.
				key = key.substring(0, 1).toUpperCase() + key.substring(1);
				// setter method.
				Method m = userMethods.get("set" + key);
				if (m != null) {
					m.invoke(user, value);
				}

			}
			return user;
		} catch (MxException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 默认是get请求
	public List<UserInfo> getUserByDeptCodes(List<String> deptCodes, int user_id) {
		List<UserInfo> list = new ArrayList<UserInfo>();
		if (deptCodes == null || deptCodes.isEmpty()) {
			return list;
		}
		if (userMethods == null) {
			createUserMethods();
		}
		// Codes are joined with commas into the path, for example ["A","B"] with user_id 7 gives
		// /oauth/dept/A,B/7.
		StringBuilder sb = new StringBuilder(deptCodes.get(0));
		for (int i = 1; i < deptCodes.size(); i++) {
			sb.append(",").append(deptCodes.get(i));
		}
		JSONObject json;
		try {
			json = this.get("/oauth/dept/" + sb.toString() + "/"  + user_id);
			JSONArray arr = json.getJSONArray("users");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = (JSONObject) arr.get(i);
				UserInfo u = new UserInfo();
				u.setAccount_id(o.getInt("account_id"));
				u.setId(o.getInt("id"));
				u.setName(o.getString("name"));
				u.setLogin_name(o.getString("login_name"));
				list.add(u);
			}
		} catch (MxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public JSONObject pushMessage(Map<String, String> params,
			Map<String, String> headers) {
		// Parameter order follows the iteration order of the maps.
		PostParameter[] ps = new PostParameter[params.size()];
		int idx = 0;
		for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			ps[idx++] = new PostParameter(key, params.get(key));
		}
		idx = 0;
		PostParameter[] hs = new PostParameter[headers.size()];
		for (Iterator<String> it = headers.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			hs[idx++] = new PostParameter(key, headers.get(key));
		}
		try {
			return this.post("/push/user_and_dept", ps, hs, true);
		} catch (MxException e) {
			e.printStackTrace();
			// Failures come back as a JSON object with code and message instead of an exception,
			// so callers read the same two keys either way.
			Map map = new HashMap();
			map.put("code", e.getErrorCode());
			map.put("message", "请求出错" + e.getError());
			return new JSONObject(map);
		}
	}

	private void createUserMethods() {
		userMethods = new HashMap<String, Method>();
		// getMethods also includes inherited public methods. With overloaded setters of the same
		// name, the last one seen replaces the earlier ones.
		Method[] methods = User.class.getMethods();
		for (Method m : methods) {
			if (m.getName().startsWith("set"))
				userMethods.put(m.getName(), m);
		}
	}

	private boolean post(Message message, int type, boolean isPublic,
			String receivers) {
		List<PostParameter> params = new ArrayList<PostParameter>();
		// Add body
		if (type == ARTICLE) {
			ArticleMessage am = (ArticleMessage) message;
			System.out.println(am.getArticleBody());
			params.add(new PostParameter("body", am.getArticleBody()));
		} else {
			TextMessage tm = (TextMessage) message;
			params.add(new PostParameter("body", tm.getBody()));
		}

		// Add receivers.
		if (!isPublic) {
			// Messages to users need a non-blank receiver list; only public messages may go out
			// without one.
			if (receivers == null || receivers.trim().equals("")) {
				log.error("Receiver list is null!");
				return false;
			} else {
				params.add(new PostParameter("direct_to_user_ids", receivers));
			}
		}

		params.add(new PostParameter("content_type", type));
		params.add(new PostParameter("ocu_id", ocuId));
		params.add(new PostParameter("ocu_secret", ocuSecret));
		log.debug("======= post params ---> " + params);
		try {
			post("/conversations/ocu_messages", params
					.toArray(new PostParameter[params.size()]), true);
			// Any reply that raises no exception counts as success; the response body is not
			// inspected.
			return true;
		} catch (MxException e) {
			e.printStackTrace();
			return false;
		}
	}

	private String usersListToString(List<String> receivers) {
		StringBuilder users = new StringBuilder();
		for (int i = 0; i < receivers.size(); i++) {
			if (i != 0)
				users.append(",");
			users.append(receivers.get(i));
		}
		return users.toString();
	}

	@Override
	protected String beforeRequest(String url, List<PostParameter> paramsList,
			List<PostParameter> headersList) {
		// Example: "users" becomes "/users" and then rootUrl + apiPrefix + "/users".
		if (!url.trim().startsWith("/"))
			url = "/" + url.trim();
		url = rootUrl + apiPrefix + url;
		long time = System.currentTimeMillis();
		// The client token is set again before every request, so a later setClientAccessToken
		// takes effect on the next call. The timestamp header holds milliseconds since the epoch.
		client.setToken(clientAccesToken);
		headersList.add(new PostParameter("timestamp", time + ""));
		return url;
	}

	private String getSigned(HttpServletRequest request) {

		// 兼容 signed 与 token 两种参数名.
		if (request.getParameter("signed") != null) {
			return request.getParameter("signed");
		} else {
			return request.getParameter("token");
		}
	}

	private String getMxSsoToken(HttpServletRequest request) {

		// -----------------安全选项:验证问题--------------------------
		String mx_sso_token = null;
	
		log.info("disabledCookie:" + disabledCookie);
		
		
		// Sources are tried in order: open_id, then the mx_sso_token cookie, then the header and
		// finally the parameter. The header and parameter are tried only when disabledCookie is
		// set. Finding open_id turns that flag on for all later requests on this instance.
		if ((mx_sso_token = request.getParameter("open_id")) != null) {
			setDisabledCookie(true);
			log.info("mx_sso_token from old openid");
		} else if ((mx_sso_token = getCookie(request, "mx_sso_token")) != null) {
			log.info("mx_sso_token from cookie");
		} else if (disabledCookie) {
			if ((mx_sso_token = request.getHeader("mx_sso_token")) != null) {
				log.info("mx_sso_token from header");
			} else if ((mx_sso_token = request.getParameter("mx_sso_token")) != null) {
				log.info("mx_sso_token from parameter");
			}
		}
		
		return mx_sso_token;
	}

	private boolean checkv1(String timestamp, String nonce, String signed) {
		// v1 signs timestamp and nonce joined with no separator, then URL-encodes
		// "ocuId:signature".
		String sign = HMACSHA1.getSignature(timestamp + nonce, ocuSecret);
		String expected = UrlEncoder.encode(ocuId + ":" + sign);
		log.info("checkv1 t=" + expected);
		return expected.equals(signed);
	}

	private boolean checkv2(String timestamp, String nonce, String login_name,
			String mx_sso_token, String signed) {
		// v2 signs timestamp, nonce, login name and token joined by colons, then URL-encodes the
		// signature alone.
		String expected = UrlEncoder.encode(HMACSHA1.getSignature(timestamp + ":"
				+ nonce + ":" + login_name + ":" + mx_sso_token, ocuSecret));
		log.info("checkv2 t=" + expected);
		return expected.equals(signed);
	}

	private String getCookie(HttpServletRequest request, String cName) {
		Cookie cookies[] = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				// The first cookie with a matching name wins; a null cookie array means no match.
				if (cookie != null && cName.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public void setOcuId(String ocuId) {
		this.ocuId = ocuId;
		log.info("OcuID:" + ocuId);
	}

	public void setOcuSecret(String ocuSecret) {
		this.ocuSecret = ocuSecret;
		log.info("OcuSecret:" + (ocuSecret == null ? null : "******"));
	}

	public void setRootUrl(String rootUrl) {
		this.rootUrl = rootUrl;
		log.info("root_url:" + rootUrl);
	}

	public void setApiPrefix(String apiPrefix) {
		this.apiPrefix = apiPrefix;
		log.info("api_prefix:" + apiPrefix);
	}

	public void setClientAccessToken(String token) {
		this.clientAccesToken = token;
		log.info("clientAccesToken:" + (clientAccesToken == null ? null : "******"));
	}

	public boolean isDisabledCookie() {
		return disabledCookie;
	}

	public void setDisabledCookie(boolean disabledCookie) {
		this.disabledCookie = disabledCookie;
	}
}
