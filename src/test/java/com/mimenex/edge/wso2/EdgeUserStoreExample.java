/*
 * Builds an EdgeUserStore over an H2 database created from the classpath script um.sql, inside a
 * started super-tenant flow, and drives it from the command line: the first argument picks the
 * action and the rest are user, password or role names.
 */
package com.mimenex.edge.wso2;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.user.api.RealmConfiguration;
import org.wso2.carbon.user.core.UserCoreConstants;

/* Does the Identity Server's part: EdgeUserStore on a database and tenant. */
public class EdgeUserStoreExample {

	public static EdgeUserStore open(String url) throws Exception {
		DataSource dataSource = new DataSource();
		dataSource.setDriverClassName("org.h2.Driver");
		// H2 runs the INIT script each time a connection is opened, so the user tables exist
		// before the store is built.
		dataSource.setUrl(url + ";INIT=RUNSCRIPT FROM 'classpath:um.sql'");
		RealmConfiguration realmConfig = new RealmConfiguration();
		realmConfig.setEveryOneRoleName("everyone");
		realmConfig.setAdminRoleName("admin");
		realmConfig.setAdminUserName("admin");
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put(UserCoreConstants.DATA_SOURCE, dataSource);
		System.setProperty("carbon.home", System.getProperty("carbon.home", "target"));
		// The tenant flow must be started before fetching the thread-local context, and its tenant
		// id matches the -1234 given to the store.
		PrivilegedCarbonContext.startTenantFlow();
		PrivilegedCarbonContext context = PrivilegedCarbonContext.getThreadLocalCarbonContext();
		context.setTenantDomain("carbon.super");
		context.setTenantId(-1234);
		return new EdgeUserStore(realmConfig, properties, null, null, null, -1234);
	}

	public static void main(String[] args) throws Exception {
		EdgeUserStore store = open("jdbc:h2:./target/um");
		if (args[0].equals("add")) {
			store.addUser(args[1], args[2], null, null, null);
		} else if (args[0].equals("auth")) {
			System.out.println(store.authenticate(args[1], args[2]));
		} else if (args[0].equals("list")) {
			System.out.println(Arrays.toString(store.listUsers(args[1], 100)));
		} else if (args[0].equals("role")) {
			store.addRole(args[1], null, null);
		} else {
			// Any other command is grant or revoke: "grant bob staff" passes the role as the added
			// list, and anything else passes it as the deleted list.
			String[] role = { args[2] };
			boolean grant = args[0].equals("grant");
			store.updateRoleListOfUser(args[1], grant ? null : role, grant ? role : null);
			System.out.println(Arrays.toString(store.getRoleListOfUser(args[1])));
		}
		System.exit(0);
	}
}
