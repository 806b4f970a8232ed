package com.ralsarex.toptea.logmgr;

import java.util.Date;

/**
 * 日志查询条件；为null或空的条件不参与过滤，开始与结束时间都为空时查询最近一天的日志。
 */
public class LogFilter {
	//DN
	private String dn;
	//主机
	private String host;
	//日志等级
	private String level;
	//应用
	private String app;
	//日志文件名，模糊匹配
	private String filename;
	//开始时间
	private Date startDate;
	//结束时间
	private Date endDate;
	//会话ID
	private String sid;
	//模块
	private String module;
	//系统标识
	private String system;
	//日志内容，模糊匹配
	private String content;

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
