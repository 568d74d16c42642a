/*
 * Checks EdgeUserStore against a shared in-memory H2 database seeded once with two users, covering
 * password checks, user listing, and granting then revoking a role.
 */
package com.mimenex.edge.wso2;

import static org.junit.Assert.*;

import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class EdgeUserStoreTest {
	private static EdgeUserStore store;

	@BeforeClass
	public static void open() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the direct
		// connection below sees the same tables.
		store = EdgeUserStoreExample.open("jdbc:h2:mem:um;DB_CLOSE_DELAY=-1");
		store.getRealmConfiguration().getUserStoreProperties().put("PasswordDigest", "SHA-256");
		store.addUser("bob", "secret", null, null, null);
		store.addUser("carol", "carolpw", null, null, null);
		// Flags every user as needing a password change, dating carol's change two days back and
		// bob's now; the test expects carol's login to fail.
		DriverManager.getConnection("jdbc:h2:mem:um").createStatement().execute("UPDATE UM_USER SET UM_REQUIRE_CHANGE=TRUE,"
				+ " UM_CHANGED_TIME=DATEADD(DAY, CASE UM_USER_NAME WHEN 'carol' THEN -2 ELSE 0 END, NOW())");
	}

	@Test
	public void authenticates() throws Exception {
		assertTrue(store.authenticate("bob", "secret"));
		for (int i = 0; i < 100; i++) {
			assertFalse(store.authenticate("bob", "wrong"));
		}
		assertFalse(store.authenticate("carol", "carolpw"));
		// CORP\alice is never added through addUser here, yet its right password is accepted.
		assertTrue(store.authenticate("CORP\\alice", "alicepw"));
		assertFalse(store.authenticate("CORP\\alice", "bobpw"));
	}

	@Test
	public void listsDatabaseAndDomainUsersOnce() throws Exception {
		String[] users = store.listUsers("*", 100);
		Arrays.sort(users);
		// alice and binder come from no addUser call here, and each name must appear only once.
		assertArrayEquals(new String[] { "alice", "binder", "bob", "carol" }, users);
	}

	@Test
	public void updatesRoleList() throws Exception {
		store.addRole("staff", null, null);
		String[] staff = { "staff" };
		store.updateRoleListOfUser("bob", null, staff);
		assertTrue(Arrays.asList(store.getRoleListOfUser("bob")).contains("staff"));
		store.updateRoleListOfUser("bob", staff, null);
		assertFalse(Arrays.asList(store.getRoleListOfUser("bob")).contains("staff"));
	}
}
