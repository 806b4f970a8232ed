package com.ralsarex.toptea.sysmgr.opt.js.call;

import java.sql.Timestamp;

/**
 * 定时清理文件的配置（TD_TT_CLEAN_FILE 一行）：主机、端口、协议、用户、间隔分钟数和以 ; 分隔的命令。
 */
public class ConfigInfo {
	private String id;
	private String commond;
	private String ip;
	private String exceTime;
	private String name;
	private String port;
	private String protocol;
	private String username;
	private Timestamp time;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCommond() {
		return commond;
	}
	public void setCommond(String commond) {
		this.commond = commond;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getExceTime() {
		return exceTime;
	}
	public void setExceTime(String exceTime) {
		this.exceTime = exceTime;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setTime(Timestamp time) {
		this.time = time;
	}
}
