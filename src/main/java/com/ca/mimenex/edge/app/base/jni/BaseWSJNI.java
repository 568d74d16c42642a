/*
 * Bridges to a native library loaded once when the class initializes. The list-returning
 * getAllDomainUsers allocates an empty list, lets the native overload fill it, and ignores the
 * native long result.
 */
package com.ca.mimenex.edge.app.base.jni;

import com.ca.mimenex.edge.webservice.jni.model.DomainUser;

import java.util.ArrayList;
import java.util.List;

public class BaseWSJNI {
	static {
		// Loading happens in the static initializer, so the first use of the class fails if the
		// library cannot be found.
		System.loadLibrary("ASNative");
		System.out.println("load as native success");

	}

	public static native int validate(String userName, String domain,
			String password);

	public static native long getAllDomainUsers(String domainName,
			String dcName, String userName, String password,
			List<DomainUser> userList);

	public static List<DomainUser> getAllDomainUsers(String domainName,
			String dcName, String userName, String password) {
		List<DomainUser> userList = new ArrayList<DomainUser>();
		getAllDomainUsers(domainName, dcName, userName, password,
				userList);
		return userList;
	}

	public static void main(String[] args) {

		System.out.println(validate("sampleuser", "corp.example", "<password>"));
	}

}
