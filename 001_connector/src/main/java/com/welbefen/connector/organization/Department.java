/*
 * Department record for organisation sync. Each getter is named after the parameter it becomes,
 * with the server's underscore spelling. The tests change short_name and full_name, call update,
 * and read the new values back by dept_code.
 */
package com.welbefen.connector.organization;

/**
 * 部门。每个字段都会经 getter 作为参数提交，不要再声明其他字段。
 */
public class Department implements Organization {

	/**
	 * Key of the department: update, remove and getDepartment locate it by this code, and adding
	 * the same code twice is answered with 409.
	 */
	private String dept_code;
	private String short_name;
	private String full_name;
	private String display_order;
	private String parent_dept_code;

	public String getDept_code() {
		return dept_code;
	}

	public void setDept_code(String dept_code) {
		this.dept_code = dept_code;
	}

	public String getShort_name() {
		return short_name;
	}

	public void setShort_name(String short_name) {
		this.short_name = short_name;
	}

	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}

	public String getDisplay_order() {
		return display_order;
	}

	public void setDisplay_order(String display_order) {
		this.display_order = display_order;
	}

	public String getParent_dept_code() {
		return parent_dept_code;
	}

	public void setParent_dept_code(String parent_dept_code) {
		this.parent_dept_code = parent_dept_code;
	}
}
