package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

/** A link from a process to another resource (a LINKOUT log: label and foreign key). */
public class ProcessLink {
	private String sourceUrl;
	private String sourceName;
	private String targetUrl;
	private String targetName;

	public ProcessLink(String sourceUrl, String sourceName, String targetUrl, String targetName) {
		this.sourceUrl = sourceUrl;
		this.sourceName = sourceName;
		this.targetUrl = targetUrl;
		this.targetName = targetName;
	}

	public ProcessLink(String label, String foreignKey) {
		this(null, null, label, foreignKey);
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public String getTargetName() {
		return targetName;
	}
}
