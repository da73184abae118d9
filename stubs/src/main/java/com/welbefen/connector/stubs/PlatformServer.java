/*
 * Stand-in for the enterprise messaging platform's HTTP API, which cannot be had here. Written from the
 * connector's calls: it keeps its state in memory, checks Bearer and MAC tokens, trades OAuth codes, keeps
 * users and departments, conversations, circle messages, official-account resources, messages and pushes,
 * answers every write and refusal with {"code": N, "message": "..."} and HTTP status N, and prints each
 * request it accepts. Start it with `mvn -q -pl stubs exec:java [-Dexec.args=PORT]` (port 8080 by default).
 */
package com.welbefen.connector.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PlatformServer {

	/** The app and the official account registered here: the ids, secrets and tokens of the shipped settings. */
	private static final String APP_ID = "connector-app", OCU_ID = "connector-ocu";
	private final Map<String, String> secrets = new HashMap<String, String>();
	public final Set<String> tokens = new HashSet<String>(Arrays.asList("connector-app-token", "connector-ocu-token"));

	private static final String[] USER_FIELDS = { "id", "account_id", "login_name", "email", "name", "title", "cellvoice1", "cellvoice2",
			"workvoice", "emp_code", "dept_code" };
	private static final String[] DEPT_FIELDS = { "dept_code", "short_name", "full_name", "display_order", "parent_dept_code" };

	public final List<JSONObject> users = new ArrayList<JSONObject>();
	public final List<JSONObject> departments = new ArrayList<JSONObject>();
	/** Each: id, members (the two user ids), messages ({from, body}). */
	public final List<JSONObject> conversations = new ArrayList<JSONObject>();
	public final List<JSONObject> circleMessages = new ArrayList<JSONObject>();
	public final List<JSONObject> resources = new ArrayList<JSONObject>();
	public final List<JSONObject> ocuMessages = new ArrayList<JSONObject>();
	/** Each: body and to (the user ids it reached). */
	public final List<JSONObject> pushes = new ArrayList<JSONObject>();

	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, JSONObject> ssoTokens = new HashMap<String, JSONObject>();
	private int nextId = 1;
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		PlatformServer platform = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in platform server listening on " + platform.url());
	}

	/** Starts a server on localhost; port 0 takes a free one. */
	public static PlatformServer start(int port) throws IOException {
		final PlatformServer platform = new PlatformServer();
		platform.secrets.put(APP_ID, "connector-app-secret");
		platform.secrets.put(OCU_ID, "connector-ocu-secret");
		platform.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		platform.server.createContext("/", ex -> platform.handle(ex));
		platform.server.start();
		return platform;
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		JSONObject reply;
		try {
			Map<String, String> p = params(ex);
			Map<String, String> shown = new LinkedHashMap<String, String>(p);
			shown.replaceAll((k, v) -> k.contains("secret") ? "******" : v);
			reply = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), p);
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + shown);
			if (reply == null)
				return; // redirected
			status = reply.optInt("code", 200);
		} catch (Refusal r) {
			status = r.code;
			reply = result(r.code, r.getMessage());
		} catch (Exception e) {
			status = 500;
			reply = result(500, String.valueOf(e));
		}
		byte[] bytes = reply.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private JSONObject route(HttpExchange ex, String m, String path, Map<String, String> p) throws Exception {
		Matcher g;
		if (m.equals("GET") && path.equals("/oauth2/authorize")) {
			check(secrets.containsKey(p.get("app_id")) && "code".equals(p.get("response_type")) && p.get("redirect_uri") != null, 400,
					"unknown app or unsupported response_type");
			String code = newToken();
			codes.put(code, p.get("redirect_uri"));
			ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + code);
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return null;
		}
		if (m.equals("POST") && path.equals("/oauth2/token")) {
			check(APP_ID.equals(p.get("app_id")) && secrets.get(APP_ID).equals(p.get("app_secret")), 401, "wrong app_id or app_secret");
			check("authorization_code".equals(p.get("grant_type")), 400, "unsupported grant_type");
			String redirect = codes.remove(p.get("code"));
			check(redirect != null && redirect.equals(p.get("redirect_uri")), 400, "invalid code or redirect_uri");
			String token = newToken();
			tokens.add(token);
			return new JSONObject().put("access_token", token);
		}
		if (m.equals("GET") && path.equals("/sso/sign_in")) {
			String token = newToken();
			ssoTokens.put(token, find(users, "login_name", p.get("login_name")));
			return new JSONObject().put("mx_sso_token", token);
		}
		check(authorised(ex), 401, "invalid token");

		if (m.equals("POST") && path.equals("/api/v1/users")) {
			JSONObject user = add(users, "login_name", p);
			if (!user.has("id"))
				user.put("id", String.valueOf(nextId++));
			user.put("account_id", String.valueOf(nextId++));
			return result(201, "user " + user.get("id") + " created");
		}
		if (m.equals("POST") && path.equals("/api/v1/departments")) {
			add(departments, "dept_code", p);
			return result(201, "department " + p.get("dept_code") + " created");
		}
		if (m.equals("PUT") && (g = match("/api/v1/(users|departments)/([^/]+)", path)) != null) {
			boolean isUser = g.group(1).equals("users");
			JSONObject o = find(isUser ? users : departments, isUser ? "id" : "dept_code", g.group(2));
			for (Map.Entry<String, String> e : p.entrySet())
				o.put(e.getKey(), e.getValue());
			return result(200, g.group(2) + " updated");
		}
		if (m.equals("DELETE") && path.equals("/api/v1/users/delete")) {
			users.remove(find(users, "login_name", p.get("login_name")));
			return result(200, p.get("login_name") + " deleted");
		}
		if (m.equals("DELETE") && (g = match("/api/v1/departments/([^/]+)", path)) != null) {
			departments.remove(find(departments, "dept_code", g.group(1)));
			return result(200, g.group(1) + " deleted");
		}
		if (m.equals("GET") && (g = match("/api/v1/users/([^/]+)/by_login_name", path)) != null)
			return view(find(users, "login_name", g.group(1)), USER_FIELDS);
		if (m.equals("GET") && (g = match("/api/v1/departments/([^/]+)/by_dept_code", path)) != null)
			return view(find(departments, "dept_code", g.group(1)), DEPT_FIELDS);

		if (m.equals("POST") && (g = match("/api/v1/conversations/to_user/([^/]+)", path)) != null) {
			String from = asUser(ex), to = find(users, "id", g.group(1)).getString("id");
			JSONArray members = new JSONArray(new TreeSet<String>(Arrays.asList(from, to)));
			JSONObject conversation = null;
			for (JSONObject c : conversations)
				if (c.getJSONArray("members").toString().equals(members.toString()))
					conversation = c;
			if (conversation == null) {
				conversation = new JSONObject().put("id", nextId++).put("members", members).put("messages", new JSONArray());
				conversations.add(conversation);
			}
			return sendTo(conversation, from, p);
		}
		if (m.equals("POST") && (g = match("/api/v1/conversations/(\\d+)/messages", path)) != null) {
			String from = asUser(ex);
			JSONObject conversation = find(conversations, "id", g.group(1));
			check(conversation.getJSONArray("members").toString().contains("\"" + from + "\""), 403, "not a member of " + g.group(1));
			return sendTo(conversation, from, p);
		}
		if (m.equals("POST") && path.equals("/api/v1/messages")) {
			String from = asUser(ex);
			check(p.get("body") != null && p.get("group_id") != null, 400, "body and group_id are required");
			circleMessages.add(new JSONObject(p).put("from", from));
			return result(201, "message posted to group " + p.get("group_id"));
		}

		if (m.equals("POST") && path.equals("/api/v1/conversations/ocu_resources")) {
			check(p.get("content") != null, 400, "content is required");
			resources.add(new JSONObject(p).put("id", nextId));
			return result(201, "resource created").put("resource_id", nextId++);
		}
		if (m.equals("POST") && path.equals("/api/v1/conversations/ocu_messages")) {
			check(p.get("body") != null && p.get("content_type") != null, 400, "body and content_type are required");
			check(p.get("ocu_id") == null || p.get("ocu_id").equals(OCU_ID) && secrets.get(OCU_ID).equals(p.get("ocu_secret")), 403,
					"wrong ocu_id or ocu_secret");
			if (p.get("direct_to_user_ids") != null)
				for (String id : p.get("direct_to_user_ids").split(","))
					find(users, "id", id);
			ocuMessages.add(new JSONObject(p));
			return result(201, "message sent");
		}
		if (m.equals("GET") && (g = match("/api/v1/oauth/user_info/([^/]+)", path)) != null) {
			JSONObject user = ssoTokens.get(g.group(1));
			check(user != null, 404, "unknown mx_sso_token");
			return view(user, new String[] { "id", "login_name", "name", "email" });
		}
		if (m.equals("GET") && (g = match("/api/v1/oauth/dept/([^/]+)/([^/]+)", path)) != null) {
			find(users, "id", g.group(2));
			JSONArray list = new JSONArray();
			for (JSONObject u : usersOf(Arrays.asList(g.group(1).split(","))))
				list.put(view(u, new String[] { "account_id", "id", "name", "login_name" }));
			return new JSONObject().put("users", list);
		}
		if (m.equals("POST") && path.equals("/api/v1/push/user_and_dept")) {
			check(p.get("body") != null && (p.get("user_ids") != null || p.get("dept_codes") != null), 400,
					"body and user_ids or dept_codes are required");
			Set<String> to = new TreeSet<String>();
			if (p.get("user_ids") != null)
				for (String id : p.get("user_ids").split(","))
					to.add(find(users, "id", id).getString("id"));
			if (p.get("dept_codes") != null) {
				List<String> codes = Arrays.asList(p.get("dept_codes").split(","));
				for (String code : codes)
					find(departments, "dept_code", code);
				for (JSONObject u : usersOf(codes))
					to.add(u.getString("id"));
			}
			pushes.add(new JSONObject().put("body", p.get("body")).put("to", new JSONArray(to)));
			return result(201, "pushed to " + to.size() + " users");
		}
		throw new Refusal(404, "no such endpoint: " + m + " " + path);
	}

	private JSONObject add(List<JSONObject> list, String key, Map<String, String> p) {
		check(p.get(key) != null, 400, key + " is required");
		for (JSONObject o : list)
			check(!p.get(key).equals(o.optString(key)), 409, key + " " + p.get(key) + " exists");
		JSONObject o = new JSONObject(p);
		list.add(o);
		return o;
	}

	private JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (o.has(key) && String.valueOf(o.opt(key)).equals(value))
				return o;
		throw new Refusal(404, key + " " + value + " not found");
	}

	private List<JSONObject> usersOf(List<String> deptCodes) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject u : users)
			if (deptCodes.contains(u.optString("dept_code")))
				list.add(u);
		return list;
	}

	private JSONObject sendTo(JSONObject conversation, String from, Map<String, String> p) throws Exception {
		check(p.get("body") != null, 400, "body is required");
		conversation.getJSONArray("messages").put(new JSONObject().put("from", from).put("body", p.get("body")));
		return result(201, "sent to conversation " + conversation.get("id")).put("conversation_id", conversation.get("id"));
	}

	/** The user that X_AS_USER names, for the calls made as a user. */
	private String asUser(HttpExchange ex) throws Exception {
		String id = ex.getRequestHeaders().getFirst("X_AS_USER");
		check(id != null, 400, "X_AS_USER is required");
		return find(users, "id", id).getString("id");
	}

	/** Bearer: a token issued here or named by the settings. MAC: id:Base64(HMAC-SHA1(url?timestamp=T, secret)), URL-encoded. */
	private boolean authorised(HttpExchange ex) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Bearer "))
			return tokens.contains(auth.substring(7));
		if (auth == null || !auth.startsWith("MAC "))
			return false;
		String mac = URLDecoder.decode(auth.substring(4), "UTF-8");
		int colon = mac.indexOf(':');
		String secret = colon < 0 ? null : secrets.get(mac.substring(0, colon));
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
		return secret != null && mac.substring(colon + 1).equals(sign(url + "?timestamp=" + ex.getRequestHeaders().getFirst("timestamp"), secret));
	}

	private static String sign(String data, String secret) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
	}

	private static JSONObject view(JSONObject o, String[] fields) throws Exception {
		JSONObject v = new JSONObject();
		for (String f : fields)
			v.put(f, o.has(f) ? o.get(f) : JSONObject.NULL);
		return v;
	}

	private static JSONObject result(int code, String message) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("code", code);
		m.put("message", message);
		return new JSONObject(m);
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String part : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static Matcher match(String regex, String path) {
		Matcher matcher = Pattern.compile(regex).matcher(path);
		return matcher.matches() ? matcher : null;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void check(boolean ok, int code, String message) {
		if (!ok)
			throw new Refusal(code, message);
	}

	/** A refused request: answered with HTTP status code and {"code", "message"}. */
	private static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
