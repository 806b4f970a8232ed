package com.ralsarex.toptea.sysmgr.actionmgmt;

import java.sql.Timestamp;
import java.util.List;

/**
 * 动作类型(动作模板): 一段脚本及其参数定义. 参数在库中以 Utils.parseParamToXml 的XML保存.
 */
public class ActionMetadata {
	private String id;
	private String caption;
	private int level;
	private String description;
	private List parameters;
	private String script;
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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List getParameters() {
		return parameters;
	}

	public void setParameters(List parameters) {
		this.parameters = parameters;
	}

	public String getStrParameters() {
		return Utils.parseParamToXml(this.parameters);
	}

	public void setStrParameters(String strParameters) {
		this.parameters = Utils.parseXmlToParam(strParameters);
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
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
