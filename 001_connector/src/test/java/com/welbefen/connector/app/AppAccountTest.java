/*
 * Drives the AppAccount subclasses end to end against a platform server started once for the
 * class. It covers OAuth authorisation and code-for-token exchange, and user and department add,
 * update, read and remove through AppSyncAccount. It also covers user, conversation and circle
 * messages through AppThirdAccount. Each account reaches the server because rootUrl is
 * overwritten, and assertions inspect the lists the server records. All tests share that server
 * and its data, so each uses its own ids and login names.
 */
package com.welbefen.connector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbefen.connector.http.AccessToken;
import com.welbefen.connector.model.Error;
import com.welbefen.connector.organization.Department;
import com.welbefen.connector.organization.User;
import com.welbefen.connector.stubs.PlatformServer;
import com.welbefen.connector.utils.AppConfig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppAccountTest {

	private static PlatformServer platform;

	@BeforeClass
	public static void startPlatform() throws Exception {
		platform = PlatformServer.start(0);
	}

	@AfterClass
	public static void stopPlatform() {
		platform.stop();
	}

	/**
	 * Works because rootUrl is protected and the test sits in the same package. Returns the same
	 * instance typed as its subclass.
	 */
	private static <T extends AppAccount> T at(T account) {
		account.rootUrl = platform.url();
		return account;
	}

	private static User user(String id, String loginName) {
		User user = new User();
		user.setId(id);
		user.setLogin_name(loginName);
		user.setName("Name of " + loginName);
		return user;
	}

	/**
	 * Most recent entry the server recorded; fails on an empty list.
	 */
	private static JSONObject last(List<JSONObject> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void authorizeGivesACodeThatTradesForAToken() throws Exception {
		AppOauthAccount oauth = at(new AppOauthAccount());
		HttpURLConnection conn = (HttpURLConnection) new URL(oauth.authorize("code")).openConnection();
		// Redirects are not followed, so the Location header holds the redirect back to
		// redirect_uri with the code.
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		assertTrue(location, location.startsWith(AppConfig.getValue("redirect_uri") + "?code="));

		// The code is everything after "code="; 5 is that marker's length.
		AccessToken token = oauth.getAccessTokenByCode(location.substring(location.indexOf("code=") + 5));
		// The exchanged token must be one the server issued.
		assertTrue(platform.tokens.contains(token.getAccessToken()));
	}

	@Test
	public void userIsAddedReadUpdatedAndRemoved() {
		AppSyncAccount sync = at(new AppSyncAccount());
		User user = user("11", "zhang");
		assertEquals(0, sync.add(user).getCode());
		// title was never set, so the null value was skipped when sending.
		assertFalse("a null field is not sent", last(platform.users).has("title"));
		assertEquals("Name of zhang", sync.getUser("zhang").getName());

		user.setTitle("Manager");
		assertEquals(0, sync.update(user).getCode());
		assertEquals("Manager", sync.getUser("zhang").getTitle());

		assertEquals(0, sync.remove(user).getCode());
		// A removed user reads back as null rather than throwing.
		assertNull(sync.getUser("zhang"));
	}

	@Test
	public void departmentIsAddedReadUpdatedAndRemovedOnce() {
		AppSyncAccount sync = at(new AppSyncAccount());
		Department dept = new Department();
		dept.setDept_code("D11");
		dept.setShort_name("Sales");
		assertEquals(0, sync.add(dept).getCode());
		Error duplicate = sync.add(dept);
		// A second add of the same dept_code is reported through Error, not as an exception.
		assertEquals(409, duplicate.getCode());
		assertEquals("dept_code D11 exists", duplicate.getMessage());

		dept.setFull_name("Sales Department");
		assertEquals(0, sync.update(dept).getCode());
		assertEquals("Sales Department", sync.getDepartment("D11").getFull_name());

		assertEquals(0, sync.remove(dept).getCode());
		assertNull(sync.getDepartment("D11"));
	}

	@Test
	public void messagesAreSentAsTheUser() throws Exception {
		AppSyncAccount sync = at(new AppSyncAccount());
		// Both users must exist before messages can name them by id.
		sync.add(user("21", "wang"));
		sync.add(user("22", "li"));
		AppThirdAccount third = at(new AppThirdAccount());

		assertTrue(third.sendMessage(21, 22, "hello"));
		JSONObject conversation = last(platform.conversations);
		// Members keep sender-then-recipient order, as strings.
		assertEquals("[\"21\",\"22\"]", conversation.getJSONArray("members").toString());
		// The reply goes into the conversation the first call created, found by its id.
		third.sendMessageToConversation(22, conversation.getInt("id"), "hello back");
		JSONArray messages = conversation.getJSONArray("messages");
		assertEquals(2, messages.length());
		assertEquals("22", messages.getJSONObject(1).getString("from"));
		assertEquals("hello back", messages.getJSONObject(1).getString("body"));

		// A null story is left out of the request, as the has check below confirms.
		third.sendCircleMessage(21, "news", 3, null);
		JSONObject circle = last(platform.circleMessages);
		assertEquals("news", circle.getString("body"));
		// The int 3 is sent as text.
		assertEquals("3", circle.getString("group_id"));
		assertFalse(circle.has("story"));

		// A wrong secret makes the server refuse the calls; they return false instead of throwing.
		third.appSecret = "not the secret";
		assertFalse("a refused call is reported", third.sendCircleMessage(21, "refused", 3, "story"));
		assertFalse(third.sendMessage(21, 22, "refused"));
		// The refused circle message was never recorded, so the last one is still the earlier
		// body.
		assertEquals("news", last(platform.circleMessages).getString("body"));
	}
}
