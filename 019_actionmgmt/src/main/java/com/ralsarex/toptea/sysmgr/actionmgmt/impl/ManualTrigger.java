/*
 * Lets a listed user fire an action by hand; the event is the User itself. isTrigger matches when
 * the rule names this trigger and the user's id, or "*", is in the allow list from the define XML.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.impl;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.sysmgr.actionmgmt.AbstractTrigger;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionExecuteRule;
import com.ralsarex.toptea.sysmgr.actionmgmt.ActionTriggerInfo;
import com.ralsarex.toptea.sysmgr.actionmgmt.Utils;

import java.util.List;
import java.util.Map;

public class ManualTrigger extends AbstractTrigger {

	/**
	 * 允许使用用户
	 */
	private String[] allowUsers = null;
	
	private String[] denyUsers = null;
	
	private String[] allowRoles = null;

	private String[] denyRoles = null;
	
	public ManualTrigger(ActionTriggerInfo triggerInfo) {
		super(triggerInfo);
	}
	@Override
	public void xmlStr() {
		
	}

	@Override
	public String getTriggerBind() {
		return null;
	}

	@Override
	public boolean isTrigger(ActionExecuteRule rule, Object event) {
		if (!(event instanceof User)) {
			return false;
		}
		// The allow list is parsed once, on the first call, guarded by the inherited isInit flag.
		// A missing allow entry gives an empty list, which matches nobody.
		if (!isInit) {
			Map users = Utils.manualTriggerParseXmlToMap(this.getDefineXml());
			String userids = users != null ? (String) users.get("allow") : null;
			this.allowUsers = userids != null ? userids.split(",") : new String[0];
			isInit = true;
		}
		String userId = ((User) event).getId();
		if(getId().equals(rule.getTriggerId())){
			for (int i = 0; i < allowUsers.length; i++) {
				if (allowUsers[i].equals("*")) {
					return true;
				}
				if (allowUsers[i].equals(userId)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public Class getVerifyEventClass() {
		return User.class;
	}

	/**
	 * The bind object is whatever the rule already names, whatever the event.
	 */
	public String getBindObjectId(ActionExecuteRule executeRule, Object event){
		return executeRule.getBindObjectId();
	}

	public void replaceParamMacro(List parameters, Object event) {}

}
