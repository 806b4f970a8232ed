package com.ralsarex.toptea.sysmgr.fm.responsible;

/**
 * 可以修改责任人的用户及其权限级别(1 普通权限，其它为最高权限)，即 tf_tt_responsible_permission 的一行。
 */
public class RespUserInfo {
	private String userId;

	private String userName;

	private int permission;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}
}
