package com.ralsarex.toptea.sysmgr.actionmgmt;

import java.sql.Timestamp;

/**
 * 触发器的持久信息. defineXml 的根元素以 class 属性给出 ITrigger 的实现类.
 */
public class ActionTriggerInfo {
	private String id;
	private String caption;
	private String defineXml;
	private String creator;
	private Timestamp creatTime;
	private Timestamp lastModifiedTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Timestamp getCreatTime() {
		return creatTime;
	}

	public void setCreatTime(Timestamp creatTime) {
		this.creatTime = creatTime;
	}

	public Timestamp getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(Timestamp lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
