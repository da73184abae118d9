/*
 * Tests OcuAccount against an in-memory PlatformServer that is started once on a free port and
 * shared by every test in the class. Each test builds a new OcuAccount pointed at that server,
 * makes calls, and then reads the lists the server recorded (ocuMessages, resources, pushes) to
 * see what arrived. Because those lists keep growing across tests, the checks use the last entry
 * or a change in size, never a fixed count. The signature test uses a mocked servlet request and
 * captures the OcuAccount logger's output.
 */
package com.welbefen.connector.ocu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.welbefen.connector.stubs.PlatformServer;
import com.welbefen.connector.utils.OcuConfig;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OcuAccountTest {

	private static PlatformServer platform;

	@BeforeClass
	public static void startPlatform() throws Exception {
		// Port 0 lets the server take any free port, so the address must come from url() after
		// start.
		platform = PlatformServer.start(0);
		platform.departments.add(new JSONObject().put("dept_code", "D51"));
		platform.users.add(new JSONObject().put("id", "51").put("account_id", "501").put("login_name", "zhou").put("name", "Zhou").put("dept_code", "D51"));
		// User 52 belongs to D52, which is never added as a department. usersOf in the server
		// matches users by their dept_code alone, so user 52 is still found when D52 is looked up.
		platform.users.add(new JSONObject().put("id", "52").put("account_id", "502").put("login_name", "wu").put("dept_code", "D52"));
	}

	@AfterClass
	public static void stopPlatform() {
		platform.stop();
	}

	private static OcuAccount ocu() {
		OcuAccount ocu = new OcuAccount();
		ocu.setRootUrl(platform.url());
		return ocu;
	}

	/**
	 * This throws on an empty list, so it is only called after a send that was asserted to
	 * succeed.
	 */
	private static JSONObject last(List<JSONObject> list) {
		return list.get(list.size() - 1);
	}

	/**
	 * Builds the Base64 HMAC-SHA1 of data, keyed with the configured OcuSecret, which is the
	 * signature the test expects checkSignature to accept.
	 */
	private static String sign(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(OcuConfig.getValue("OcuSecret").getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
	}

	@Test
	public void messagesGoToTheUsersOrToAll() throws Exception {
		OcuAccount ocu = ocu();
		assertFalse(ocu.sendMessageToUsersStr(new TextMessage("nobody"), " "));
		assertTrue(ocu.sendMessageToUsers(new TextMessage("text"), Arrays.asList("51", "52")));
		// The server splits direct_to_user_ids on "," and refuses any id it cannot find, so the
		// ids must be joined without spaces.
		assertEquals("51,52", last(platform.ocuMessages).getString("direct_to_user_ids"));
		assertEquals(OcuConfig.getValue("OcuID"), last(platform.ocuMessages).getString("ocu_id"));
		assertTrue(ocu.sendMessageToPublic(new HtmlMessage("<i>all</i>")));
		assertEquals("4", last(platform.ocuMessages).getString("content_type"));

		Article article = new Article();
		article.setType("resource");
		Resource resource = new Resource();
		resource.setContent("hosted");
		article.setResource(resource);
		assertTrue(ocu.sendMessageToUsersStr(new ArticleMessage(Arrays.asList(article)), "52"));
		JSONObject body = new JSONArray(last(platform.ocuMessages).getString("body")).getJSONObject(0);
		// The resource_id in the article body must match the id the server gave the most recently
		// uploaded resource.
		assertEquals(last(platform.resources).getString("id"), body.getString("resource_id"));

		int sent = platform.ocuMessages.size();
		resource.setContent(null); // the platform refuses a resource with no content
		// With no content, the server refuses the resource upload with 400. The test expects the
		// send to report false, and the check on the next line expects no message to be recorded.
		assertFalse(ocu.sendMessageToPublic(new ArticleMessage(Arrays.asList(article))));
		assertEquals(sent, platform.ocuMessages.size());
	}

	@Test
	public void usersAreReadBySsoTokenAndByDepartment() throws Exception {
		// /sso/sign_in needs no authorisation and links a fresh token to the user whose login_name
		// matches. The "\\A" delimiter reads the whole reply as one token.
		InputStream in = new URL(platform.url() + "/sso/sign_in?login_name=zhou").openStream();
		String token = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("mx_sso_token");
		assertEquals("Zhou", ocu().getUserInfo(token).getName());

		// 51 is the id of a seeded user, and the server's dept route refuses with 404 if the user
		// id it is given does not exist.
		List<UserInfo> users = ocu().getUserByDeptCodes(Arrays.asList("D51", "D52"), 51);
		assertEquals(2, users.size());
		// The server stores account_id as the string "501", so this checks that it is read back as
		// the number 501. Results come back in the server's users order, so zhou comes first.
		assertEquals(501, users.get(0).getAccount_id());
		assertEquals("wu", users.get(1).getLogin_name());
		assertTrue(ocu().getUserByDeptCodes(new ArrayList<String>(), 51).isEmpty());
	}

	@Test
	public void pushMessageReachesUsersAndDepartmentsOrGivesTheRefusal() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("body", "meeting at 3");
		params.put("user_ids", "52");
		params.put("dept_codes", "D51");
		assertEquals(201, ocu().pushMessage(params, new HashMap<String, String>()).getInt("code"));
		// The user_ids value 52 is joined by user 51, who is found through D51. The server's
		// TreeSet keeps the ids sorted.
		assertEquals("[\"51\",\"52\"]", last(platform.pushes).getJSONArray("to").toString());

		params.put("user_ids", "99");
		JSONObject refused = ocu().pushMessage(params, new HashMap<String, String>());
		assertEquals(404, refused.getInt("code"));
		// The server refuses with 404 "id 99 not found". pushMessage is expected to return that
		// refusal body instead of throwing.
		assertTrue(refused.getString("message"), refused.getString("message").endsWith("id 99 not found"));
	}

	@Test
	public void checkSignatureAcceptsTheNewAndOldFormsAndLogsNoToken() throws Exception {
		StringWriter logged = new StringWriter();
		Logger.getLogger(OcuAccount.class.getName()).addAppender(new WriterAppender(new SimpleLayout(), logged));
		HttpServletRequest request = mock(HttpServletRequest.class);
		// In the old form, signed is the HMAC of timestamp:nonce:login_name:token, and the token
		// comes from the mx_sso_token cookie.
		when(request.getParameter("signed")).thenReturn(sign("1700000000:n1:zhou:sso-7f3"));
		when(request.getParameter("timestamp")).thenReturn("1700000000");
		when(request.getParameter("nonce")).thenReturn("n1");
		when(request.getParameter("login_name")).thenReturn("zhou");
		when(request.getCookies()).thenReturn(new Cookie[] { new Cookie("mx_sso_token", "sso-7f3") });
		assertEquals("sso-7f3", ocu().checkSignature(request));

		// In the new form, signed is OcuID, a colon, and the HMAC of the timestamp and nonce
		// joined with no separator. Until open_id is set, the result must be null.
		when(request.getParameter("signed")).thenReturn(OcuConfig.getValue("OcuID") + ":" + sign("1700000000n1"));
		assertEquals("new form needs the new signature", null, ocu().checkSignature(request));
		when(request.getParameter("open_id")).thenReturn("sso-7f3");
		assertEquals("sso-7f3", ocu().checkSignature(request));
		// None of the three calls may write the token into the captured log.
		assertFalse(logged.toString(), logged.toString().contains("sso-7f3"));
	}
}
