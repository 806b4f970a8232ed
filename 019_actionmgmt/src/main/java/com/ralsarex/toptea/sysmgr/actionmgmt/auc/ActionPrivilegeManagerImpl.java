/*
 * Stores action roles and action privileges through the Hibernate template, and answers whether a
 * user may manually trigger or confirm an action rule. Each add, update and remove calls Hibernate
 * first and then records a business log entry, so a write that throws logs nothing. Both
 * permission checks delegate to isExecutable. It loads every role, keeps those whose user list
 * names the user, pools their privileges, and looks for one whose function code matches and whose
 * domain covers the rule id. The businessLogger must be injected through its setter before any
 * write or remove is called.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.auc;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.hibernate.Hibernate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * 动作权限管理逻辑类
 *
 */
public class ActionPrivilegeManagerImpl extends HibernateDaoSupport implements
		ActionPrivilegeManager {
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * 业务日志类
	 */
	private BusinessLogger businessLogger;

	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}

	public void init() throws ActionException {

	}

	public void addActionPrivilege(ActionPrivilege actionPrivilege) {
		this.getHibernateTemplate().save(actionPrivilege);
		businessLogger.log(LOG_TYPE, actionPrivilege.getId(), "新增一条动作权限,ID:" + actionPrivilege.getId());
	}

	/**
	 * Category key passed to every businessLogger call in this class.
	 */
	public static final String LOG_TYPE = "actionmgmt";

	public void addActionRole(ActionRole actionRole) {
		this.getHibernateTemplate().save(actionRole);
		businessLogger.log(LOG_TYPE, actionRole.getName(), "新增一条动作角色,ID:" + actionRole.getId());
	}

	/**
	 * Returns null for a null id, and also when loading fails, because the exception is only
	 * logged and not rethrown.
	 */
	public ActionPrivilege findActionPrivilegeById(String actionPrivilegeId) {
		if(actionPrivilegeId==null){
			return null;
		}
		ActionPrivilege actionPrivilege = null;
		try{
			actionPrivilege = (ActionPrivilege) this.getHibernateTemplate().load(
					ActionPrivilege.class, actionPrivilegeId);
			
		}catch(Exception ex){
			logger.error("无法查找该ID动作权限", ex);
		}
		return actionPrivilege;
	}

	public ActionRole findActionRoleById(String actionRoleId) {
		if (actionRoleId == null) {
			return null;
		}
		ActionRole actionRole = null;
		try {
			actionRole = (ActionRole) this.getHibernateTemplate().load(
					ActionRole.class, actionRoleId);
		} catch (Exception ex) {
			logger.error("无法查找该ID动作角色", ex);
		}
		return actionRole;
	}

	/**
	 * Queries every row of the mapped class; an empty table gives a zero-length array rather than
	 * null.
	 */
	public ActionPrivilege[] findAllActionPrivilege() {
		List allPrivilegeList = this.getHibernateTemplate().find(
				"from " + ActionPrivilege.class.getName());
		return (ActionPrivilege[]) allPrivilegeList
				.toArray(new ActionPrivilege[0]);
	}

	public ActionRole[] findAllActionRole() {
		List allRoleList = this.getHibernateTemplate().find(
				"from " + ActionRole.class.getName());
		return (ActionRole[]) allRoleList.toArray(new ActionRole[0]);
	}

	public void removeActionPrivilege(String actionPrivilegeId)
			throws ActionException {
		try{
			// Deletes through HQL with the id bound as a string parameter; any failure, including
			// one from the logger call, is wrapped in ActionException.
			this
					.getHibernateTemplate()
					.delete(
							" from "
									+ ActionPrivilege.class.getName()
									+ " as actionPrivilege where actionPrivilege.id=?",
							actionPrivilegeId,
							net.sf.hibernate.Hibernate.STRING);
			businessLogger.log(LOG_TYPE, actionPrivilegeId, "删除动作权限");
		}catch(Exception ex){
			throw new ActionException("删除动作权限",ex);
		}
	}

	public void removeActionRole(String actionRoleId) throws ActionException {
		try{
			this
					.getHibernateTemplate()
					.delete(
							" from " + ActionRole.class.getName()
									+ " as actionRole where actionRole.id=?",
							actionRoleId, net.sf.hibernate.Hibernate.STRING);
			businessLogger.log(LOG_TYPE, actionRoleId, "删除动作角色");
		}catch(Exception ex){
			throw new ActionException("删除动作角色",ex);
		}
	}

	public void updateActionPrivilege(ActionPrivilege actionPrivilege) {
		this.getHibernateTemplate().saveOrUpdate(actionPrivilege);
		businessLogger.log(LOG_TYPE, actionPrivilege.getId(), "修改动作权限:"
				+actionPrivilege.getId());
	}

	public void updateActionRole(ActionRole actionRole) {
		this.getHibernateTemplate().saveOrUpdate(actionRole);
		businessLogger.log(LOG_TYPE, actionRole.getId(), "修改动作角色:"
				+actionRole.getName());
	}

	/**
	 * Function code 1 marks confirm privileges; isTriggerByManual passes 0 instead.
	 */
	public boolean isActionConfirm(String actionRuleId, String userid)
			throws ActionException {
		return isExecutable(actionRuleId, userid, 1);
	}

	public boolean isTriggerByManual(String actionRuleId, String userid)
			throws ActionException {
		return isExecutable(actionRuleId, userid, 0);
	}

	/**
	 * Worked example: a role with users "u1;u2" matches userid "u2". If one of its privileges has
	 * function 1 and domain "r5;r7", a call with rule "r7" and code 1 returns true, while code 0
	 * skips that privilege and returns false.
	 */
	private boolean isExecutable(String actionRuleId, String userid,int privilegeFunction) {
		//如果动作编号或者操作员为空，则直接返回false
		if(userid==null||actionRuleId==null){
			return false;
		}
		//需要返回的值
		boolean returnvalue = false;
		//存放所有的有该用户权限的action role
		List triggerRoles = new java.util.ArrayList();
		//获取所有的动作角色
		ActionRole[] roles = this.findAllActionRole();
		//找出包含该用户的角色
		if (roles != null) {
			for (int i = 0; i < roles.length; i++) {
				ActionRole role = roles[i];
				String users = role.getUsers();
				if (users != null) {
					// A users value of exactly "*" grants the role to everyone; otherwise names
					// are split on semicolons and compared exactly, so spaces around a name stop a
					// match.
					if ("*".equals(users)) {
						triggerRoles.add(role);
					} else {
						String[] userArray = users.split(";");
						if (userArray != null) {
							for (int j = 0; j < userArray.length; j++) {
								if (userid.equals(userArray[j])) {
									triggerRoles.add(role);
								}
							}
						}
					}
				}
			}
			
			//如果不具备这些权限的角色，直接返回false
			if (triggerRoles.size() <= 0) {
				return returnvalue;
			}

			// Privileges of all matched roles are pooled in one set, so a single scan covers every
			// role the user belongs to.
			Set triggerPrivilege = new HashSet();
			Iterator it = triggerRoles.iterator();
			//将所有角色的权限收集
			while (it.hasNext()) {
				ActionRole role = (ActionRole) it.next();
				Set pri = role.getPrivileges();
				if (pri != null && pri.size() > 0) {
					triggerPrivilege.addAll(pri);
				}
			}
			
			//如果角色的权限为空，则直接返回false
			if(triggerPrivilege.size()<=0){
				return returnvalue;
			}
			
			//如果该用户具有权限的动作规则中，包含该触发的动作ID
			Iterator it1 = triggerPrivilege.iterator();
			while (it1.hasNext()) {
				ActionPrivilege curprivilege = (ActionPrivilege) it1.next();
				// Privileges carrying the other function code are ignored, so a trigger grant
				// never answers a confirm check.
				if(privilegeFunction!=curprivilege.getFunction()){
					continue;
				}
				String ruleids = curprivilege.getDomain();
				if (ruleids != null) {
					// A domain of "*" covers every rule id; otherwise the rule id must equal one
					// of the semicolon-separated entries.
					if ("*".equals(ruleids)) {
						returnvalue = true;
						break;
					} else {
						String[] ruleArray = ruleids.split(";");
						if (ruleArray != null) {
							for (int k = 0; k < ruleArray.length; k++) {
								if (ruleArray[k].equals(actionRuleId)) {
									returnvalue = true;
									break;
								}
							}
						}
					}
				}
				// The inner break only leaves the entry loop; this check stops scanning further
				// privileges once a match is found.
				if (returnvalue) {
					break;
				}
			}
		}
		return returnvalue;
	}
}
