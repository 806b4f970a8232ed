package com.ralsarex.toptea.sysmgr.actionmgmt.auc;

import java.util.HashSet;
import java.util.Set;

/**
 * 动作角色: users 为以 ";" 分隔的用户ID, 或 "*" 表示所有用户; 角色拥有若干动作权限.
 */
public class ActionRole {
	private String id;
	private String name;
	private String description;
	private String users;
	private Set privileges = new HashSet();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public Set getPrivileges() {
		return privileges;
	}

	public void setPrivileges(Set privileges) {
		this.privileges = privileges;
	}
}
