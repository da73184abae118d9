/*
 * Sends messages through a remote conversations API and checks signed incoming servlet requests.
 * Outgoing calls run sendMessageToUsers or sendMessageToPublic, then the private post(Message...),
 * then the inherited post, and every request passes through the beforeRequest override. That
 * override prefixes the URL and puts an HMAC-SHA1 MAC token on the inherited client. Article
 * messages first upload each resource article and store the returned id on it. Incoming requests
 * go through checkSignature, which gathers the signed value and mx_sso_token, picks the old or new
 * algorithm and returns the token on a match. The disabledCookie flag is shared state, and
 * getMxSsoToken can turn it on.
 */
package com.welbefen.connector.ocu;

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
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * sdk
 */
public class OcuAccount extends Account {

	static Logger log = Logger.getLogger(OcuAccount.class.getName());

	/**
	 * Codes sent as the content_type parameter by post(Message...), which also uses them to choose
	 * how to read the body.
	 */
	private final static int TEXT = 0;

	private final static int ARTICLE = 1;

	private final static int HTML = 4;

	/**
	 * Read from OcuConfig when the object is built; the setters below replace them, and signing
	 * reads them again on every call.
	 */
	protected String ocuId = OcuConfig.getValue("OcuID");

	protected String ocuSecret = OcuConfig.getValue("OcuSecret");

	protected String rootUrl = OcuConfig.getValue("root_url");// 服务器入口地址

	protected String apiPrefix = OcuConfig.getValue("api_prefix");// 模块的前缀

	/**
	 * 不使用cookie 默认认为使用 cookie传递参数 如果为true则不再检测cookie 而改为检查参数
	 */
	protected boolean disabledCookie = false;

	/**
	 * Only the token type is fixed here; beforeRequest sets the token value again for each
	 * request.
	 */
	public OcuAccount() {
		// 设置认证的方式
		client.setTokenType("MAC");
		log.debug("ocuId=" + ocuId);
		log.debug("ocuSecret configured: " + (ocuSecret != null && !ocuSecret.isEmpty()));
		log.debug("rootUrl=" + rootUrl);
		log.debug("apiPrefix=" + apiPrefix);
	}

	/**
	 * 发送消息给多个用户，需要提供用户id
	 * 
	 * @param message
	 * @param userArrays
	 * @return
	 */
	public boolean sendMessageToUsers(Message message, List<String> userArrays) {
		// Joins the ids with commas, for example ["a","b"] gives "a,b"; an empty list gives "",
		// which post(Message...) then rejects.
		String users = this.usersListToString(userArrays);
		log.debug("users=" + users);
		return this.sendMessageToUsersStr(message, users);
	}

	public boolean sendMessageToUsersStr(Message message, String users) {
		boolean result = false;
		// The match is on the exact runtime class, so a subclass or any other Message type sends
		// nothing and returns false.
		if (message.getClass().equals(TextMessage.class))
			result = post(message, TEXT, false, users);
		else if (message.getClass().equals(ArticleMessage.class)) {
			// The article is posted only if every resource upload succeeded.
			if (sendResourceForId((ArticleMessage) message))// 发送资源信息
				result = post(message, ARTICLE, false, users);
		} else if (message.getClass().equals(HtmlMessage.class))
			result = post(message, HTML, false, users);
		return result;
	}

	public boolean sendMessageToPublic(Message message) {
		boolean result = false;
		if (message.getClass().equals(TextMessage.class))
			result = post(message, TEXT, true, null);
		else if (message.getClass().equals(ArticleMessage.class)) {
			if (sendResourceForId((ArticleMessage) message))// 发送资源信息
				result = post(message, ARTICLE, true, null);
		} else if (message.getClass().equals(HtmlMessage.class))
			result = post(message, HTML, true, null);
		return result;
	}

	// 发送资源信息，有资源发送失败时返回false
	private boolean sendResourceForId(ArticleMessage message) {
		// Changes the articles in place; if a later upload fails, earlier articles keep the ids
		// already set.
		List<Article> articles = message.getArticles();
		for (Article art : articles) {
			// 如果是资源文章，更新资源id
			if ("resource".equals(art.getType())) {
				Resource re = art.getResource();
				JSONObject resource;
				try {
					resource = post(
							"/conversations/ocu_resources",
							new PostParameter[] {
									new PostParameter("title", re.getTitle()),
									new PostParameter("sub_title", re.getSubTitle()),
									new PostParameter("author", re.getAuthor()),
									new PostParameter("create_time",re.getCreateTime()),
									new PostParameter("pic_url", re.getPicUrl()),
									new PostParameter("content", re.getContent())}, true);
					// The response value must be an Integer, for example 42 becomes "42"; any
					// other type throws, is caught below and makes the method return false.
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
	 * 验证连接是不是合法的。仅在需要复杂控制的时候再用这个方法
	 * 
	 * check signature validate
	 * 
	 * 新版校验参数由 时间戳、随机串、login_name 和 mx_sso_token 以冒号拼接后经 HMAC-SHA1 签名而得；
	 * 旧版由 时间戳 和 随机串 拼接后签名，并加上 ocuId 前缀。
	 */
	public String checkSignature(HttpServletRequest request) {
		String signed = null;
		String timestamp = null;
		String nonce = null;
		String mx_sso_token = null;
		String login_name = null;
		if (request != null) {
			try {
				// 获取服务器端生成后的token
				signed = UrlEncoder
						.encode(StringUtil.pathDecode(getSigned(request)));
				timestamp = request.getParameter("timestamp");
				nonce = request.getParameter("nonce");
				login_name = request.getParameter("login_name");
				mx_sso_token = StringUtil.pathDecode(getMxSsoToken(request));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		// login_name is not required here; when it is missing, the v1 check runs.
		if (signed != null && mx_sso_token != null && timestamp != null
				&& nonce != null) {

			log.info("signed=" + signed);
			log.info("timestamp=" + timestamp);
			log.info("nonce=" + nonce);
			log.info("login_name=" + login_name);

			boolean check_success = false;
			// 判断使用的新旧哪个版本的验证算法
			if (login_name != null
					&& request.getParameter("open_id") == null) {
				check_success = this.checkv2(timestamp, nonce, login_name,
						mx_sso_token, signed);
			} else {
				check_success = this.checkv1(timestamp, nonce, signed);
			}
			if (check_success)
			{
				// Returns the token itself; null means a null request, missing fields, a decoding
				// error or a mismatch.
				return mx_sso_token;
			}

		}
		return null;
	}

	/**
	 * 通过open_id 获得用户的信息，一般用来校验
	 * 
	 * @param openId
	 * @return
	 */
	public User getUserInfo(String openId) {
		try {
			// Copies each JSON field into User through reflection: key "name" calls setName with
			// the value as a String.
			JSONObject json = get("/oauth/user_info/" + openId);
			@SuppressWarnings("unchecked")
			Iterator<String> iter = json.keys();
			String key = null;
			String value = null;
			User user = new User();
			for (; iter.hasNext();) {
				key = iter.next();
				Object obj = json.get(key);
				value = "";
				// JSON null and Java null both become "", so a setter is never given null.
				if (obj != null && !obj.equals(JSONObject.NULL))
					value = obj.toString();
				// An empty key, or a setter whose parameter is not a String, throws here or at
				// invoke, and the method returns null.
				key = key.substring(0, 1).toUpperCase() + key.substring(1);
				for (Method m : User.class.getMethods()) {
					if (m.getName().equals("set" + key))
						m.invoke(user, value);
				}
			}
			return user;
		} catch (MxException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean post(Message message, int type, boolean isPublic,
			String receivers) {
		List<PostParameter> params = new ArrayList<PostParameter>();
		// TEXT and HTML both read their body by casting to TextMessage; only ARTICLE uses
		// getArticleBody.
		if (type == ARTICLE) {
			ArticleMessage am = (ArticleMessage) message;
			System.out.println(am.getArticleBody());
			params.add(new PostParameter("body", am.getArticleBody()));
		} else {
			TextMessage tm = (TextMessage) message;
			params.add(new PostParameter("body", tm.getBody()));
		}
		// Direct messages need a non-blank receiver string; public messages leave out
		// direct_to_user_ids entirely.
		if (!isPublic) {
			if (receivers != null && !receivers.trim().equals(""))
				params.add(new PostParameter("direct_to_user_ids", receivers));
			else {
				log.error("Receiver list is null!");
				return false;
			}
		}
		params.add(new PostParameter("content_type", type));
		try {
			post("/conversations/ocu_messages",
					params.toArray(new PostParameter[params.size()]), true);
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

	/**
	 * 认证
	 */
	@Override
	protected String beforeRequest(String url, List<PostParameter> paramsList,
			List<PostParameter> headersList) {
		// Normalises the path, for example "conversations/x" becomes "/conversations/x", before
		// rootUrl and apiPrefix are added in front.
		if (!url.trim().startsWith("/")) {
			url = "/" + url.trim();
		}
		url = rootUrl + apiPrefix + url;// 前缀模块

		// The same time value is signed into the token and sent as the timestamp header, so both
		// must come from this one reading.
		long time = System.currentTimeMillis();
		// 认证
		String token = UrlEncoder.encode(ocuId + ":"
				+ HMACSHA1.getSignature(url + "?timestamp=" + time, ocuSecret));
		client.setToken(token);
		headersList.add(new PostParameter("timestamp", time + ""));
		return url;
	}

	private String getSigned(HttpServletRequest request) {
		// "signed" takes priority over "token" when both are present.
		if (request.getParameter("signed") != null)
			return request.getParameter("signed");
		else
			return request.getParameter("token");
	}

	private String getMxSsoToken(HttpServletRequest request) {
		// mx_sso_token 依次从 open_id 参数、cookie 获取；禁用cookie时再从 header 和参数获取
		String mx_sso_token = null;
		log.info("disabledCookie:" + disabledCookie);
		// Finding open_id turns disabledCookie on for this instance, so later calls without a
		// cookie also look in the header and parameters.
		if ((mx_sso_token = request.getParameter("open_id")) != null) {// 旧版的传递方式
			this.setDisabledCookie(true);
			log.info("mx_sso_token from old openid");
		} else if ((mx_sso_token = getCookie(request, "mx_sso_token")) != null) {

			log.info("mx_sso_token from cookie");

		} else if (disabledCookie) {
			// 如果禁用了从cookie获取登录记录

			if ((mx_sso_token = request.getHeader("mx_sso_token")) != null)

				log.info("mx_sso_token from header");
			else if ((mx_sso_token = request.getParameter("mx_sso_token")) != null)

				log.info("mx_sso_token from parameter");

		}

		return mx_sso_token;

	}

	/**
	 * this method verify the signature of old version
	 * 
	 * @param timestamp
	 * @param nonce
	 * @param signed
	 * @return
	 */
	private boolean checkv1(String timestamp, String nonce, String signed) {
		// The v1 message joins timestamp and nonce with no separator, and the expected value
		// carries the ocuId prefix.
		String sign = HMACSHA1.getSignature(timestamp + nonce, ocuSecret);
		String expected = UrlEncoder.encode(ocuId + ":" + sign);
		log.info("checkv1 t=" + expected);
		return expected.equals(signed);
	}

	/**
	 * 
	 * the signature of new version
	 * 
	 * @param timestamp
	 * @param nonce
	 * @param login_name
	 * @param mx_sso_token
	 * @param signed
	 * @return
	 */
	private boolean checkv2(String timestamp, String nonce, String login_name,
			String mx_sso_token, String signed) {
		// The v2 message joins four fields with colons and has no ocuId prefix, for example
		// "1000:ab:bob:tok".
		String expected = UrlEncoder.encode(HMACSHA1.getSignature(timestamp + ":"
				+ nonce + ":" + login_name + ":" + mx_sso_token, ocuSecret));
		log.info("checkv2 t=" + expected);
		return expected.equals(signed);
	}

	/**
	 * 
	 * 根据名称获取cookie的值
	 * 
	 * @param request
	 * @param cName
	 * @return
	 */
	private String getCookie(HttpServletRequest request, String cName) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			// Returns the first cookie with a matching name and skips null entries; no cookies at
			// all gives null.
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				if (cookie != null) {
					if (cName.equals(cookie.getName())) {
						return cookie.getValue();
					}
				}

			}
		}
		return null;
	}

	/**
	 * Takes effect on the next request, since beforeRequest and the checks read the field each
	 * time.
	 */
	public void setOcuId(String ocuId) {
		this.ocuId = ocuId;
		log.info("OcuID:" + ocuId);
	}

	public void setOcuSecret(String ocuSecret) {
		this.ocuSecret = ocuSecret;
		log.info("OcuSecret set");
	}

	public void setRootUrl(String rootUrl) {
		this.rootUrl = rootUrl;
		log.info("root_url:" + rootUrl);
	}

	public void setApiPrefix(String apiPrefix) {
		this.apiPrefix = apiPrefix;
		log.info("api_prefix:" + apiPrefix);
	}

	public boolean isDisabledCookie() {
		return disabledCookie;
	}

	public void setDisabledCookie(boolean disabledCookie) {
		this.disabledCookie = disabledCookie;
	}

}
