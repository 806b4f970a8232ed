/*
 * Timer task that, on each run, has the group manager announce a user-group change and then
 * rebuilds the organization domain's cached organizations. Both setters must be called before the
 * task is scheduled.
 */
package com.ralsarex.toptea.auc.domain.impl;

import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 周期性更新用户资料
 *
 */
public class UserDataRefresh extends TimerTask {
	private static Log logger = LogFactory.getLog(UserDataRefresh.class);
	private TopteaOrganizationDomain sysmgrOrganizationDomain;
	private UserGroupManagerImpl userGroupManager;
	/**
	 * 注入TopteaOrganizationDomain
	 * @param sysmgrOrganizationDomain
	 */
	public void setSysmgrOrganizationDomain(TopteaOrganizationDomain sysmgrOrganizationDomain) {
		this.sysmgrOrganizationDomain = sysmgrOrganizationDomain;
	}
	/**
	 * 注入UserGroupManager
	 * @param userGroupManager
	 */
	public void setUserGroupManager(UserGroupManagerImpl userGroupManager) {
		this.userGroupManager = userGroupManager;
	}
	/**
	 * 更新用户资料
	 */
	public void run()
	{
		// Exceptions are logged and not rethrown, because an exception escaping run would stop the
		// java.util.Timer that runs this task.
		try{
			userGroupManager.fireUserGroupChanged();
			sysmgrOrganizationDomain.init();
		}
		catch (Exception ex)
		{
			logger.error("更新用户资料失败", ex);
		}
	}
}
