/*
 * Discharge rule that adds the user and method to record for a discharge to AlarmRule. They
 * default to "system" and the routine-cleanup text. AlarmDischargeManagerImpl passes both, along
 * with the rule's inherited filter, to its stored procedure.
 */
package com.ralsarex.toptea.sysmgr.fm.discharge;

import com.ralsarex.toptea.sysmgr.fm.AlarmRule;

/**
 * 告警清除规则类。
 * 
 * 
 */
public class AlarmDischargeRule extends AlarmRule {

	/**
	 * 告警清除方式。
	 */
	private String dischargeMethod = "日常清理过期告警";

	/**
	 * 告警清除人。
	 */
	private String dischargeUser = "system";

	public AlarmDischargeRule() {
	}

	public String getDischargeMethod() {
		return dischargeMethod;
	}

	public void setDischargeMethod(String dischargeMethod) {
		this.dischargeMethod = dischargeMethod;
	}

	public String getDischargeUser() {
		return dischargeUser;
	}

	public void setDischargeUser(String dischargeUser) {
		this.dischargeUser = dischargeUser;
	}
	
}
