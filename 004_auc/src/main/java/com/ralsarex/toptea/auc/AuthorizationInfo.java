package com.ralsarex.toptea.auc;

/**
 * 用户-角色授权关联(Hibernate实体)
 */
public class AuthorizationInfo {
	private String id;

	private String userId;

	private String roleId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
}
