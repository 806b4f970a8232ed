package com.ralsarex.toptea.sysmgr.fm.ext;

/**
 * A new unique id for a saved alarm view, from java.rmi.server.UID.
 */
public class UID {

	private final java.rmi.server.UID uid = new java.rmi.server.UID();

	public String toString() {
		return uid.toString();
	}
}
