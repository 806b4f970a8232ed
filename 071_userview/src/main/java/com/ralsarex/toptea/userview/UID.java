package com.ralsarex.toptea.userview;

/**
 * A new unique view id, from java.rmi.server.UID without its separators and led by '-', the form
 * the export's patterns (viewid="-...") look for.
 */
public class UID {

	private final String uid = "-" + new java.rmi.server.UID().toString().replaceAll("\\W", "");

	public String toString() {
		return uid;
	}
}
