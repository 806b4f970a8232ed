package com.ralsarex.toptea.sysmgr.opt.boss.kpi;

/**
 * A new unique id for a KPI rule, from java.rmi.server.UID.
 */
public class UID {

	private final java.rmi.server.UID uid = new java.rmi.server.UID();

	public String toString() {
		return uid.toString();
	}
}
