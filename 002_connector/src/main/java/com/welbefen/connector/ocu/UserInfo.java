/*
 * Bean for a department member returned by getUserByDeptCodes. account_id and id are int here,
 * unlike the String ids in the sync classes, so an unfilled one reads 0.
 */
package com.welbefen.connector.ocu;

/**
 * getUserByDeptCodes 列出的部门用户
 */
public class UserInfo {

	private int account_id;
	private int id;
	private String name;
	private String login_name;

	public int getAccount_id() {
		return account_id;
	}

	public void setAccount_id(int account_id) {
		this.account_id = account_id;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogin_name() {
		return login_name;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}
}
