package com.ralsarex.toptea.logmgr;

import java.util.Date;

/**
 * lm_log 表中的一条日志。
 */
public class LogInfo {
	//应用
	private String app;
	//DN
	private String dn;
	//日志时间
	private Date date;
	//日志等级
	private String level;
	//系统标识
	private String system;
	//模块
	private String module;
	//会话ID
	private String sid;
	//日志文件名
	private String filename;
	//主机
	private String host;
	//日志内容
	private String content;

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
