package com.ralsarex.toptea.sysmgr.fm.ext;

/**
 * 保存的告警查询视图（TF_TT_ALARMVIEW 一行及其用户）。
 */
public class ViewInfo {
	private String viewId;
	private String viewName;
	private String viewContent;
	private String description;
	private String creatorId;
	private String creatorName;
	private String userId;

	public String getViewId() {
		return viewId;
	}
	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}
	public String getViewContent() {
		return viewContent;
	}
	public void setViewContent(String viewContent) {
		this.viewContent = viewContent;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}
	public String getCreatorName() {
		return creatorName;
	}
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
