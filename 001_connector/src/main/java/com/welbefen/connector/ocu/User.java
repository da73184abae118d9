/*
 * Profile of the user behind an SSO token. The test expects id and name to match the platform's
 * record for the login name that signed in. Field names keep the server's underscore spelling.
 */
package com.welbefen.connector.ocu;

/**
 * getUserInfo 按 user_info 的键调用 set 方法填入
 */
public class User {

	private String id;
	private String login_name;
	private String name;
	private String email;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLogin_name() {
		return login_name;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
