/*
 * Calls the API on behalf of users with MAC signing. The overridden beforeRequest prepends rootUrl
 * and apiPrefix and signs the full URL plus a millisecond timestamp with HMAC-SHA1 under
 * appSecret. It stores the URL-encoded pair appId:signature on the shared client as the token and
 * adds the same timestamp as a header. The send methods act as a given user through an X_AS_USER
 * header and report success as a boolean.
 */
package com.welbefen.connector.app;

import com.welbefen.connector.model.MxException;
import com.welbefen.connector.model.PostParameter;
import com.welbefen.connector.utils.HMACSHA1;
import com.welbefen.connector.utils.UrlEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * 访问API用
 * 
 */
public class AppThirdAccount extends AppAccount {

	public AppThirdAccount() {
		client.setTokenType("MAC");
	}

	/**
	 * 重写这个方法，采用MAC验证方式
	 */
	@Override
	protected String beforeRequest(String url, List<PostParameter> paramsList, List<PostParameter> headersList) {
		// The prefixes are added before signing, so the signature covers the full URL as sent and
		// not just the relative path.
		url = rootUrl + apiPrefix + url;

		long time = System.currentTimeMillis();// 当前时间，精确到毫秒
		// 取MAC签名的时候，用完整的URL包括?带的参数
		String token = UrlEncoder.encode(appId + ":" + HMACSHA1.getSignature(url + "?timestamp=" + time, appSecret));
		// The token on the shared client is replaced each time, so it matches only the timestamp
		// computed just above.
		client.setToken(token);

		// headersList must be non-null and modifiable. The timestamp header lets the server
		// rebuild the signed string from the URL plus the value of T.
		headersList.add(new PostParameter("timestamp", time + ""));
		return url;
	}

	/**
	 * 代替用户发送消息
	 * 
	 * @param fromUserId
	 *            用户ID
	 * @param toUserId
	 *            朋友的id
	 * @param message
	 *            消息内容
	 */
	public boolean sendMessage(int fromUserId, int toUserId, String message) {
		// The X_AS_USER header makes the call on behalf of fromUserId. Returns false when the call fails.
		PostParameter X_AS_USER = new PostParameter("X_AS_USER", fromUserId);
		PostParameter body = new PostParameter("body", message);

		try {
			// The recipient's id goes into the path. On failure the exception is only printed and
			// false is returned, so callers get no error detail.
			api("/conversations/to_user/" + toUserId, "post", new PostParameter[] { body }, new PostParameter[] { X_AS_USER }, true);
			return true;
		} catch (MxException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * AS代替用发送群消息
	 * 
	 * @param fromUserId
	 *            用户ID
	 * @param conversationId
	 *            会话id
	 * @param message
	 *            消息内容
	 */
	public boolean sendMessageToConversation(int fromUserId, int conversationId, String message) {
		PostParameter X_AS_USER = new PostParameter("X_AS_USER", fromUserId);
		PostParameter body = new PostParameter("body", message);

		try {
			// Posts into an existing conversation by its id instead of addressing a single user.
			api("/conversations/" + conversationId + "/messages", "post", new PostParameter[] { body }, new PostParameter[] { X_AS_USER }, true);
			return true;
		} catch (MxException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 代替用户发送动态
	 * 
	 * @param userId
	 *            用户id
	 * @param body
	 *            动态内容
	 * @param groupId
	 *            圈子id
	 * @param story
	 *            故事
	 */
	public boolean sendCircleMessage(int userId, String body, int groupId, String story) {

		PostParameter X_AS_USER = new PostParameter("X_AS_USER", userId);

		List<PostParameter> params = new ArrayList<PostParameter>();
		params.add(new PostParameter("body", body));
		params.add(new PostParameter("group_id", groupId));
		// group_id is always sent; story is added only when it is non-null.
		if (story != null)
			params.add(new PostParameter("story", story));

		try {
			api("/messages", "post", params.toArray(new PostParameter[params.size()]), new PostParameter[] { X_AS_USER }, true);
			return true;
		} catch (MxException e) {
			e.printStackTrace();
			return false;
		}

	}
}
