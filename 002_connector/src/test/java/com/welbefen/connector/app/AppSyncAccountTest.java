/*
 * Runs user and department add, update, read and remove cycles through AppSyncAccount against a
 * platform server started once for the class.
 */
package com.welbefen.connector.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welbefen.connector.organization.Department;
import com.welbefen.connector.organization.User;
import com.welbefen.connector.stubs.PlatformServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AppSyncAccountTest {

	private static PlatformServer platform;

	@BeforeClass
	public static void startPlatform() throws Exception {
		platform = PlatformServer.start(0);
	}

	@AfterClass
	public static void stopPlatform() {
		platform.stop();
	}

	private static AppSyncAccount sync() {
		AppSyncAccount sync = new AppSyncAccount();
		// Possible because rootUrl is protected and this test shares AppAccount's package.
		sync.rootUrl = platform.url();
		return sync;
	}

	@Test
	public void userIsAddedReadUpdatedAndRemoved() {
		AppSyncAccount sync = sync();
		User user = new User();
		user.setId("41");
		user.setLogin_name("sun");
		user.setName("Sun");
		// An empty string rather than null, to show empty values are dropped the same way as unset
		// ones.
		user.setTitle("");
		assertEquals(0, sync.add(user).getCode());
		JSONObject recorded = platform.users.get(platform.users.size() - 1);
		assertFalse("an empty field is not sent", recorded.has("title"));
		// A phone field never set reads back as null.
		assertNull(sync.getUser("sun").getCellvoice1());

		user.setCellvoice1("13800000000");
		// Update sends the changed phone, and the read-back shows the server stored it.
		assertEquals(0, sync.update(user).getCode());
		assertEquals("13800000000", sync.getUser("sun").getCellvoice1());

		assertEquals(0, sync.remove(user).getCode());
		assertNull(sync.getUser("sun"));
	}

	@Test
	public void departmentIsAddedReadUpdatedAndRemoved() {
		AppSyncAccount sync = sync();
		Department dept = new Department();
		dept.setDept_code("D41");
		dept.setShort_name("Support");
		assertEquals(0, sync.add(dept).getCode());

		// Only the name changes; dept_code stays the key that update uses.
		dept.setShort_name("Service");
		assertEquals(0, sync.update(dept).getCode());
		assertEquals("Service", sync.getDepartment("D41").getShort_name());

		assertEquals(0, sync.remove(dept).getCode());
		// A removed department reads back as null.
		assertNull(sync.getDepartment("D41"));
	}
}
