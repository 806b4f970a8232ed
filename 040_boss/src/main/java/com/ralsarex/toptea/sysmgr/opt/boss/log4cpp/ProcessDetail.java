package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

import java.sql.Timestamp;
import java.util.Map;

/** One input ("I") or output ("O") step of a process: the resource it read or wrote and its record count. */
public class ProcessDetail {
	private String pid;
	private Timestamp startTime;
	private long duration;
	private String resourceUrl;
	private String resourceName;
	private long count;
	private String tag;
	private Map fields;

	public ProcessDetail(String pid, Timestamp startTime, long duration, String url, String name, long count, String tag, Map fields) {
		this.pid = pid;
		this.startTime = startTime;
		this.duration = duration;
		this.resourceUrl = url;
		this.resourceName = name;
		this.count = count;
		this.tag = tag;
		this.fields = fields;
	}

	/** The resource is named by its url (the log's ne_id). */
	public ProcessDetail(String pid, Timestamp startTime, long duration, String url, long count, String tag, Map fields) {
		this(pid, startTime, duration, url, url, count, tag, fields);
	}

	public String getPid() {
		return pid;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public long getDuration() {
		return duration;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public String getResourceName() {
		return resourceName;
	}

	public String getTag() {
		return tag;
	}

	public long getCount() {
		return count;
	}

	public Map getFields() {
		return fields;
	}

	public void setFields(Map fields) {
		this.fields = fields;
	}
}
