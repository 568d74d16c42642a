/*
 * Extends the JDBC user store so that login and user listing also consult a domain through the
 * native bridge. Settings are read once into a static Properties object, from a path given by a
 * system property or a fixed default. A load failure is only logged, which leaves the properties
 * empty. doAuthenticate checks the database row first and then the native validate call.
 * doListUsers merges database users with domain users, dropping names that differ only in case.
 */
package com.mimenex.edge.wso2;

import com.ca.mimenex.edge.app.base.jni.BaseWSJNI;
import com.ca.mimenex.edge.webservice.jni.model.DomainUser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.wso2.carbon.user.api.RealmConfiguration;
import org.wso2.carbon.user.core.UserRealm;
import org.wso2.carbon.user.core.UserStoreException;
import org.wso2.carbon.user.core.claim.ClaimManager;
import org.wso2.carbon.user.core.jdbc.JDBCUserStoreManager;
import org.wso2.carbon.user.core.profile.ProfileConfigurationManager;
import org.wso2.carbon.user.core.util.DatabaseUtil;
import org.wso2.carbon.utils.Secret;

public class EdgeUserStore extends JDBCUserStoreManager {

	private static final Logger logger = Logger.getLogger(EdgeUserStore.class);
	private static Properties properties = new Properties();
	
	static {
		try {
			properties.load(new FileInputStream(System.getProperty("wso2.properties", "C:\\Program Files\\Mimenex\\Unified Data Protection\\Management\\Configuration\\wso2.properties")));
		} catch (FileNotFoundException e) {
			logger.error("wso2.properties file not found", e);
		} catch (IOException e) {
			logger.error("IO error", e);
		}
	}
	
	
	public EdgeUserStore(RealmConfiguration realmConfig,
			Map<String, Object> properties, ClaimManager claimManager,
			ProfileConfigurationManager profileManager, UserRealm realm,
			Integer tenantId) throws UserStoreException {
		super(realmConfig, properties, claimManager, profileManager, realm,
				tenantId);
		logger.info("EdgeUserStore initialized...");
	}


	/**
	 * Returns false without any lookup when either argument is null; any exception during the
	 * lookup is logged and rethrown as a UserStoreException.
	 */
	public boolean doAuthenticate(String username, Object password) throws UserStoreException {
		boolean isAuthenticated = false;
		if (username != null && password != null) {
			Connection dbConnection = null;
			ResultSet rs = null;
			PreparedStatement prepStmt = null;
			try {
				// The cast expects a Secret; any other type lands in the catch block as an
				// authentication failure.
				String candidatePassword = String.valueOf(((Secret) password).getChars());
				String sql = null;
				
				dbConnection = getDBConnection();
				dbConnection.setAutoCommit(false);
				sql = realmConfig.getUserStoreProperty("SelectUserSQL");
				if (logger.isDebugEnabled()) {
					logger.debug(sql);
				}
				prepStmt = dbConnection.prepareStatement(sql);
				prepStmt.setString(1, username);

				// The tenant id is bound as the second parameter only when the configured query
				// text mentions UM_TENANT_ID, so the query must use exactly those one or two
				// placeholders.
				if (sql.contains("UM_TENANT_ID")) {
					prepStmt.setInt(2, tenantId);
				}

				rs = prepStmt.executeQuery();

				if (rs.next()) {
					// Columns are read by position: 3 is the stored password, 5 the require-change
					// flag and 6 the time of the last change.
					String storedPassword = rs.getString(3);
					boolean requireChange = rs.getBoolean(5);
					Timestamp changedTime = rs.getTimestamp(6);
					// 24 hours ago
					GregorianCalendar gc = new GregorianCalendar();
					gc.add(Calendar.HOUR, -24);
					Date date = gc.getTime();
					// The stored password is compared only if no change is required or the last
					// change falls within the past 24 hours. For example, a flagged account
					// changed 30 hours ago is not matched here. A null change time with the flag
					// set throws, which ends as an authentication failure.
					if ((!requireChange) || (!changedTime.before(date))) {
						isAuthenticated = candidatePassword.equals(storedPassword);
					}
				}
				String domain = "";

				// A backslash marks a qualified name: for corp\alice the domain comes from the
				// domain property and alice is passed on. An unqualified name keeps the empty
				// domain.
				int pos = username.indexOf("\\");
				if (pos != -1) {
					domain = properties.getProperty("domain");
					username = username.substring(pos + 1, username.length());
				}
				if (BaseWSJNI.validate(username, domain, candidatePassword) != 1) {
					isAuthenticated = true;
				}
				logger.info(username + " is authenticated? " + isAuthenticated);
			} catch (Exception exp) {
				logger.error("Error occurred while retrieving user authentication info.", exp);
				throw new UserStoreException("Authentication Failure");
			} finally {
				// Runs on every path, including after the rethrow, so the connection, statement
				// and result set are released.
				DatabaseUtil.closeAllConnections(dbConnection, rs, prepStmt);
			}
		}
		return isAuthenticated;
	}

	/**
	 * The filter and item limit reach only the superclass query, so the merged result can hold
	 * more than maxItemLimit names.
	 */
	public String[] doListUsers(String filter, int maxItemLimit) throws UserStoreException {

		String[] dbUsers = super.doListUsers(filter, maxItemLimit);
		
		// The set also removes exact duplicates; the output order follows the HashSet, not the
		// database.
		Set<String> set = new HashSet<String>( Arrays.asList(dbUsers) );  
		
		if( properties.getProperty("domain") != null && !"".equals(properties.getProperty("domain"))){
			// The domain controller argument is null; the credentials come from the username and
			// password properties.
			List<DomainUser> domainUsers = BaseWSJNI.getAllDomainUsers(properties.getProperty("domain"), null, properties.getProperty("username"), properties.getProperty("password"));
			if( domainUsers != null && domainUsers.size() > 0 ){
				for( DomainUser domainUser : domainUsers ){
					boolean isExist = false;
					// The comparison ignores case, so a domain user Alice is skipped when the
					// database already lists alice.
					for( String existUser : dbUsers ){
						if( existUser.equalsIgnoreCase(domainUser.getName()) ){
							isExist = true;
							break;
						}
					}
					if( !isExist ){
						set.add(domainUser.getName());
					}
				}
			}
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * Returns the characters of the Secret as a string; a null password is logged and rejected
	 * with a UserStoreException.
	 */
	protected String preparePassword(Object password, String saltValue)
			throws UserStoreException {
		if (password != null) {
			logger.info("Generating hash value using jasypt...");
			return String.valueOf(((Secret) password).getChars());
		} else {
			logger.error("Password cannot be null");
			throw new UserStoreException("Authentication Failure");
		}
	}
	
	/**
	 * The superclass applies the role changes after looking up the user id for userName.
	 */
	@Override
    public void doUpdateRoleListOfUser(String userName, String[] deletedRoles,
                                       String[] newRoles) throws UserStoreException {
        super.getUserId(userName);
        super.doUpdateRoleListOfUser(userName, deletedRoles, newRoles);
    }

}
