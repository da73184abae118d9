/*
 * Walks through the main calls in order against the platform named by the configured properties.
 * It adds a department and two users in it with AppSyncAccount and reads one user back. It sends a
 * user-to-user message with AppThirdAccount and an official-account text to both users by id.
 * Finally it lists the department's users. Each step prints its result instead of asserting; the
 * Error lines show code 0 on success or the server's code and message.
 */
package com.welbefen.connector;

import com.welbefen.connector.app.AppSyncAccount;
import com.welbefen.connector.app.AppThirdAccount;
import com.welbefen.connector.model.Error;
import com.welbefen.connector.ocu.OcuAccount;
import com.welbefen.connector.ocu.TextMessage;
import com.welbefen.connector.ocu.UserInfo;
import com.welbefen.connector.organization.Department;
import com.welbefen.connector.organization.User;

import java.util.Arrays;

/**
 * Example run against the stand-in platform server with the shipped settings (see README).
 */
public class Example {

	public static void main(String[] args) {
		AppSyncAccount sync = new AppSyncAccount();
		Department dept = new Department();
		dept.setDept_code("D01");
		dept.setShort_name("Sales");
		dept.setFull_name("Sales Department");
		// The department is added before the users whose dept_code names it.
		print("add department D01", sync.add(dept));
		print("add user alice", sync.add(user("101", "alice", "Alice")));
		print("add user bob", sync.add(user("102", "bob", "Bob")));

		User alice = sync.getUser("alice");
		// getUser gives null for an unknown login name, which is printed as not found.
		System.out.println("getUser alice: " + (alice == null ? "not found" : alice.getName() + " <" + alice.getEmail() + ">"));

		// The int ids 101 and 102 match the string ids given to the users at add.
		System.out.println("sendMessage alice -> bob: " + new AppThirdAccount().sendMessage(101, 102, "Hello Bob"));

		OcuAccount ocu = new OcuAccount();
		System.out.println("official account text to alice and bob: " + ocu.sendMessageToUsers(new TextMessage("Welcome to Sales"), Arrays.asList("101", "102")));

		for (UserInfo u : ocu.getUserByDeptCodes(Arrays.asList("D01"), 101))
			System.out.println("user of D01: id " + u.getId() + ", account_id " + u.getAccount_id() + ", " + u.getLogin_name() + " (" + u.getName() + ")");
	}

	private static User user(String id, String loginName, String name) {
		User user = new User();
		user.setId(id);
		user.setLogin_name(loginName);
		user.setName(name);
		user.setEmail(loginName + "@example.com");
		// Every example user joins the department added above.
		user.setDept_code("D01");
		return user;
	}

	private static void print(String what, Error error) {
		System.out.println(what + ": " + error.getCode() + " " + error.getMessage());
	}
}
