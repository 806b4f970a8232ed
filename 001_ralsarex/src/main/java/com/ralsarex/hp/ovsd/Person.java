package com.ralsarex.hp.ovsd;

/**
 * Service desk中的服务人员，带账号及所在工作组
 */
public class Person{
	//oid
	private String oid;
	//姓名
	private String name;
	//账号
	private Account account;
	//所在工作组oid
	private String workgroupOid;

	public void setOid(String oid) {
		this.oid = oid;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Account getAccount() {
		return account;
	}
	public void setAccount(Account account) {
		this.account = account;
	}
	public String getWorkgroupOid() {
		return workgroupOid;
	}
	public void setWorkgroupOid(String workgroupOid) {
		this.workgroupOid = workgroupOid;
	}
}
