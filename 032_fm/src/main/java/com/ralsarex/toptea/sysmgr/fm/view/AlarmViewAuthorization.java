package com.ralsarex.toptea.sysmgr.fm.view;

import java.util.Date;

/**
 * 共享视图的授权：允许使用视图的人、组织和工作组（ID 以 "," 分隔）
 */
public class AlarmViewAuthorization {

	private String viewId;

	private String allowPersonAsString;

	private String allowOrganizationAsString;

	private String allowWorkgroupAsString;

	private String operatorId;

	private Date operationTime;

	/**
	 * 允许使用视图的人员ID，未授权时为 null
	 */
	public String[] getAllowPerson() {
		if (allowPersonAsString == null || allowPersonAsString.length() == 0) {
			return null;
		}
		return allowPersonAsString.split(",");
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getAllowPersonAsString() {
		return allowPersonAsString;
	}

	public void setAllowPersonAsString(String allowPersonAsString) {
		this.allowPersonAsString = allowPersonAsString;
	}

	public String getAllowOrganizationAsString() {
		return allowOrganizationAsString;
	}

	public void setAllowOrganizationAsString(String allowOrganizationAsString) {
		this.allowOrganizationAsString = allowOrganizationAsString;
	}

	public String getAllowWorkgroupAsString() {
		return allowWorkgroupAsString;
	}

	public void setAllowWorkgroupAsString(String allowWorkgroupAsString) {
		this.allowWorkgroupAsString = allowWorkgroupAsString;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public Date getOperationTime() {
		return operationTime;
	}

	public void setOperationTime(Date operationTime) {
		this.operationTime = operationTime;
	}

	public String toString() {
		return "视图:" + viewId + ", 授权人员:" + allowPersonAsString + ", 授权组织:"
				+ allowOrganizationAsString + ", 授权工作组:" + allowWorkgroupAsString;
	}
}
