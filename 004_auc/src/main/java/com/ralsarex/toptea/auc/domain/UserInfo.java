package com.ralsarex.toptea.auc.domain;

import com.ralsarex.toptea.auc.OrganizationDomain;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.util.ChineseComparator;

import java.util.Comparator;
import java.util.Date;

/**
 * 用户资料信息类(对应TF_TT_USERS表)，按用户名排序
 */
public class UserInfo implements User {
	private static final Comparator c = new ChineseComparator();

	private String id;

	private String name;

	private String password;

	private String mobile;

	private String mail;

	private OrganizationDomain organizationDomain;

	private Date effectiveDate;

	public int compareTo(Object o) {
		return c.compare(this.getName(), ((User) o).getName());
	}

	/**
	 * 同一用户ID即相等，如同树节点，以便在组织的列表中找到
	 */
	public boolean equals(Object obj) {
		return obj instanceof User && getId() != null && getId().equals(((User) obj).getId());
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public OrganizationDomain getOrganizationDomain() {
		return organizationDomain;
	}

	public void setOrganizationDomain(OrganizationDomain domain) {
		this.organizationDomain = domain;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}
}
