/*
 * User record for organisation sync. Every field is a String sent under its own name.
 * AppSyncAccountTest shows that a null or empty value leaves the key out of the user the server
 * records.
 */
package com.welbefen.connector.organization;

/**
 * 用户，dept_code 为所在部门。每个字段都会经 getter 作为参数提交，不要再声明其他字段。
 */
public class User implements Organization {

	/**
	 * Text form of the numeric id that the messaging calls take as int; sendMessage(21, 22, ...)
	 * reaches users added with ids "21" and "22".
	 */
	private String id;
	/**
	 * getUser looks users up by this value, and returns null for it after remove.
	 */
	private String login_name;
	private String email;
	private String name;
	private String title;
	/**
	 * Phone fields left unset come back null from getUser.
	 */
	private String cellvoice1;
	private String cellvoice2;
	private String workvoice;
	private String emp_code;
	/**
	 * Code of the user's department; Example adds the department before the users that name it
	 * here.
	 */
	private String dept_code;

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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCellvoice1() {
		return cellvoice1;
	}

	public void setCellvoice1(String cellvoice1) {
		this.cellvoice1 = cellvoice1;
	}

	public String getCellvoice2() {
		return cellvoice2;
	}

	public void setCellvoice2(String cellvoice2) {
		this.cellvoice2 = cellvoice2;
	}

	public String getWorkvoice() {
		return workvoice;
	}

	public void setWorkvoice(String workvoice) {
		this.workvoice = workvoice;
	}

	public String getEmp_code() {
		return emp_code;
	}

	public void setEmp_code(String emp_code) {
		this.emp_code = emp_code;
	}

	public String getDept_code() {
		return dept_code;
	}

	public void setDept_code(String dept_code) {
		this.dept_code = dept_code;
	}
}
