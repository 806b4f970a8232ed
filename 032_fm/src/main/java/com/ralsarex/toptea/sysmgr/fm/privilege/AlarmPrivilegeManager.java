package com.ralsarex.toptea.sysmgr.fm.privilege;

/**
 * 告警路径权限管理接口
 */
public interface AlarmPrivilegeManager {

	/**
	 * 用户在被管对象域中可查看的告警路径，与查询的路径（为空时不限）求交，并去掉排除的路径
	 * 
	 * @param userId
	 *            用户ID
	 * @param paths
	 *            查询的告警路径（点分）
	 * @param excludePaths
	 *            排除的告警路径（点分）
	 */
	PathPrivilege getPrivilegeByUserId(String userId, String[] paths, String[] excludePaths);
}
