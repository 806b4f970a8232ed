package com.ralsarex.toptea.sysmgr.actionmgmt.dao;

import java.sql.Timestamp;

/**
 * 远程调用用户(DACP_TF_REMOTE_USER 的一行).
 */
public class UserInfo {
	private String userId;
	private String userName;
	private String password;
	private String allowIp;
	private String description;
	private Timestamp createTime;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAllowIp() {
		return allowIp;
	}

	public void setAllowIp(String allowIp) {
		this.allowIp = allowIp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}
}
