package com.ralsarex.hp.ovsd;

/**
 * Service desk中的服务账号
 */
public class Account{
	//oid
	private String oid;
	//登录名
	private String loginName;
	//密码
	private String password;
	//所属组
	private String groupName;

	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public String getLoginName() {
		return loginName;
	}
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
