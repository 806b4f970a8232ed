package com.ralsarex.toptea.sysmgr.actionmgmt.auc;

import java.util.HashSet;
import java.util.Set;

/**
 * 动作权限: function 0 为手工触发规则, 1 为确认执行动作; domain 为以 ";" 分隔的规则ID, 或 "*"
 * 表示所有规则.
 */
public class ActionPrivilege {
	private String id;
	private int function;
	private String domain;
	private Set roles = new HashSet();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getFunction() {
		return function;
	}

	public void setFunction(int function) {
		this.function = function;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Set getRoles() {
		return roles;
	}

	public void setRoles(Set roles) {
		this.roles = roles;
	}
}
