/*
 * Exercises OcuAccount against a platform server started once and seeded with two users. It checks
 * message sending to listed users or to everyone: text, HTML and articles whose resource is
 * uploaded first. It checks SSO user lookup from a sign-in token. It checks signature verification
 * in the new timestamp:nonce:login:token form and the older form with the account id prefix.
 * Servlet requests are Mockito mocks that answer only the parameters, cookies and headers each
 * case sets.
 */
package com.welbefen.connector.ocu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.welbefen.connector.stubs.PlatformServer;
import com.welbefen.connector.utils.OcuConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OcuAccountTest {

	private static final String TOKEN = "sso-token-1", TIMESTAMP = "1700000000";

	private static PlatformServer platform;

	@BeforeClass
	public static void startPlatform() throws Exception {
		platform = PlatformServer.start(0);
		// The second seeded user has no name, so only id and login_name exist for it.
		platform.users.add(new JSONObject().put("id", "31").put("login_name", "zhao").put("name", "Zhao"));
		platform.users.add(new JSONObject().put("id", "32").put("login_name", "qian"));
	}

	@AfterClass
	public static void stopPlatform() {
		platform.stop();
	}

	private static OcuAccount ocu() {
		OcuAccount ocu = new OcuAccount();
		// Points the account at the running server in place of the configured root.
		ocu.setRootUrl(platform.url());
		return ocu;
	}

	private static JSONObject last(List<JSONObject> list) {
		return list.get(list.size() - 1);
	}

	/** Base64 HMAC-SHA1 with the official account's secret, as the platform signs. */
	private static String sign(String data) throws Exception {
		// Must match the account's own signing: same algorithm, same OcuSecret, UTF-8 bytes.
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(OcuConfig.getValue("OcuSecret").getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
	}

	/** Parameters as the servlet container decodes them, name then value. */
	private static HttpServletRequest request(String... params) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Arguments come in name/value pairs; any parameter not listed returns null from the mock.
		for (int i = 0; i < params.length; i += 2)
			when(request.getParameter(params[i])).thenReturn(params[i + 1]);
		return request;
	}

	@Test
	public void messagesGoToTheUsersOrToAll() throws Exception {
		OcuAccount ocu = ocu();
		int sent = platform.ocuMessages.size();
		// An empty recipient list is refused before any request, so the server's count stays the
		// same.
		assertFalse(ocu.sendMessageToUsers(new TextMessage("nobody"), new ArrayList<String>()));
		assertEquals(sent, platform.ocuMessages.size());

		assertTrue(ocu.sendMessageToUsers(new TextMessage("text"), Arrays.asList("31", "32")));
		// Recipient ids are joined by commas in the order given.
		assertEquals("31,32", last(platform.ocuMessages).getString("direct_to_user_ids"));
		assertEquals("0", last(platform.ocuMessages).getString("content_type"));

		assertTrue(ocu.sendMessageToUsersStr(new HtmlMessage("<b>html</b>"), "31"));
		assertEquals("<b>html</b>", last(platform.ocuMessages).getString("body"));
		// HTML is sent with content_type 4, against 0 for text above.
		assertEquals("4", last(platform.ocuMessages).getString("content_type"));

		Article article = new Article();
		article.setTitle("Report");
		article.setType("resource");
		Resource resource = new Resource();
		resource.setTitle("Report");
		resource.setContent("<p>content</p>");
		article.setResource(resource);
		assertTrue(ocu.sendMessageToPublic(new ArticleMessage(Arrays.asList(article))));
		JSONObject message = last(platform.ocuMessages);
		// Sending to the public omits the recipient key entirely.
		assertFalse(message.has("direct_to_user_ids"));
		assertEquals("1", message.getString("content_type"));
		// The body is the article array as JSON text.
		JSONObject body = new JSONArray(message.getString("body")).getJSONObject(0);
		assertEquals("Report", body.getString("title"));
		// The resource was uploaded first, and its assigned id was written into the article.
		assertEquals(last(platform.resources).getString("id"), body.getString("resource_id"));
		assertEquals("<p>content</p>", last(platform.resources).getString("content"));

		sent = platform.ocuMessages.size();
		resource.setContent(null); // the platform refuses a resource with no content
		assertFalse(ocu.sendMessageToUsers(new ArticleMessage(Arrays.asList(article)), Arrays.asList("31")));
		// The failed upload stops the send, so no message is recorded.
		assertEquals(sent, platform.ocuMessages.size());
	}

	@Test
	public void getUserInfoReadsTheSignedInUser() throws Exception {
		InputStream in = new URL(platform.url() + "/sso/sign_in?login_name=zhao").openStream();
		// Signs in through the server and reads the whole reply; the \A delimiter makes next
		// return all of it.
		String token = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("mx_sso_token");
		User user = ocu().getUserInfo(token);
		assertEquals("31", user.getId());
		assertEquals("Zhao", user.getName());
	}

	@Test
	public void checkSignatureAcceptsTheNewAndOldFormsOnly() throws Exception {
		String nonce = "n";
		// Tries nonce n, then n0, n1, … until the signature contains '+'.
		for (int i = 0; !sign(TIMESTAMP + ":" + nonce + ":zhao:" + TOKEN).contains("+"); i++)
			nonce = "n" + i; // a signature with '+' shows that it is not decoded as a form
		// New form signs timestamp, nonce, login name and token joined by colons.
		String signed = sign(TIMESTAMP + ":" + nonce + ":zhao:" + TOKEN);

		HttpServletRequest fromCookie = request("signed", signed, "timestamp", TIMESTAMP, "nonce", nonce, "login_name", "zhao");
		// Cookies are read by default, so a token in a cookie is accepted at once.
		when(fromCookie.getCookies()).thenReturn(new Cookie[] { new Cookie("mx_sso_token", TOKEN) });
		assertEquals(TOKEN, ocu().checkSignature(fromCookie));

		HttpServletRequest fromHeader = request("signed", signed, "timestamp", TIMESTAMP, "nonce", nonce, "login_name", "zhao");
		when(fromHeader.getHeader("mx_sso_token")).thenReturn(TOKEN);
		HttpServletRequest fromParameter = request("signed", signed, "timestamp", TIMESTAMP, "nonce", nonce, "login_name", "zhao", "mx_sso_token", TOKEN);
		OcuAccount ocu = ocu();
		// Without setDisabledCookie the header and parameter copies are ignored and null is
		// returned.
		assertNull("header and parameter are read only once cookies are off", ocu.checkSignature(fromHeader));
		assertNull(ocu.checkSignature(fromParameter));
		ocu.setDisabledCookie(true);
		// With cookies disabled, both the header and the parameter supply the token.
		assertEquals(TOKEN, ocu.checkSignature(fromHeader));
		assertEquals(TOKEN, ocu.checkSignature(fromParameter));

		assertNull("wrong signature", ocu.checkSignature(request("signed", sign("other"), "timestamp", TIMESTAMP, "nonce", nonce, "login_name", "zhao", "mx_sso_token", TOKEN)));
		// A missing nonce makes the check fail even with a correct signature.
		assertNull("no nonce", ocu.checkSignature(request("signed", signed, "timestamp", TIMESTAMP, "login_name", "zhao", "mx_sso_token", TOKEN)));

		// Old form: the account id, a colon, then the signature of timestamp and nonce joined with
		// no separator; the token arrives as open_id.
		String old = OcuConfig.getValue("OcuID") + ":" + sign(TIMESTAMP + nonce);
		assertEquals(TOKEN, ocu().checkSignature(request("token", old, "timestamp", TIMESTAMP, "nonce", nonce, "open_id", TOKEN, "login_name", "zhao")));
	}
}
