package com.ralsarex.toptea.sysmgr.actionmgmt.auc;

import com.ralsarex.toptea.sysmgr.actionmgmt.ActionException;

/**
 * 动作权限管理
 *
 */
public interface ActionPrivilegeManager {
	/**
	 * 增加一条action role
	 * @param actionRole
	 */
	public void addActionRole(ActionRole actionRole);

	/**
	 * 删除一条action role
	 * @param actionRoleId
	 * @throws ActionException
	 */
	public void removeActionRole(String actionRoleId) throws ActionException;

	/**
	 * 修改一条action role
	 * @param actionRole
	 */
	public void updateActionRole(ActionRole actionRole);

	/**
	 * 获取所有的action role
	 * @return
	 */
	public ActionRole[] findAllActionRole();

	/**
	 * 按ID查找一条对应的action role
	 * @param actionRoleId
	 * @return
	 */
	public ActionRole findActionRoleById(String actionRoleId);

	/**
	 * 增加一条action privilege
	 * @param actionPrivilege
	 */
	public void addActionPrivilege(ActionPrivilege actionPrivilege);

	/**
	 * 删除一条action privilege
	 * @param actionPrivilegeId
	 * @throws ActionException
	 */
	public void removeActionPrivilege(String actionPrivilegeId) throws ActionException;

	/**
	 * 修改一条action privilege
	 * @param actionPrivilege
	 */
	public void updateActionPrivilege(ActionPrivilege actionPrivilege);

	/**
	 * 获取所有的action privilege
	 * @return
	 */
	public ActionPrivilege[] findAllActionPrivilege();

	/**
	 * 按ID查找一条对应的action privilege
	 * @param actionPrivilegeId
	 * @return
	 */
	public ActionPrivilege findActionPrivilegeById(String actionPrivilegeId);

	/**
	 * 判断用户是否有手动触发权限
	 * @param actionRuleId
	 * @param userid
	 * @return
	 * @throws ActionException
	 */
	public boolean isTriggerByManual(String actionRuleId, String userid) throws ActionException;

	/**
	 * 判断用户是否有执行确认权限
	 * @param actionRuleId
	 * @param userid
	 * @return
	 * @throws ActionException
	 */
	public boolean isActionConfirm(String actionRuleId, String userid) throws ActionException;

}
