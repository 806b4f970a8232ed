package com.ralsarex.toptea.ovsdmgr.mgr;

/**
 * Membership is checked by workgroup SearchCode and user login name, not by oid.
 */
public interface OVSDPersonManager {
	public static final String[] WorkGroup = {"BZT","YX","EX","SX"};
	/**
	 * 判断某个用户（person参数）是否在某个工作组(workgroup参数为工作组的SearchCode)
	 * @param person
	 * @param workgroup
	 * @param includeParent 是否考虑递规检查
	 * @return
	 */
	public boolean personIsInWorkgroup(String person, String workgroup, boolean includeParent);
}
