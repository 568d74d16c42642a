/*
 * Holds one mutable name string behind a plain getter and setter.
 */
package com.ca.mimenex.edge.webservice.jni.model;

public class DomainUser {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
