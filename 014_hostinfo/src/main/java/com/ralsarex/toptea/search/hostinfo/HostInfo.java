/*
 * Holds one row of the paged port-info search. searchHostInfo fills only name, time, varchar_2 and
 * hostInfoId. The other fields are plain getters and setters that it leaves unset.
 */
package com.ralsarex.toptea.search.hostinfo;

public class HostInfo {

	private String host_type;// 设备型号
	private String id;
	private String path;
	private String port_moid;
	/**
	 * In search results this is the view's name and ip joined by " : ", or null when v_host_port
	 * has no row for the port.
	 */
	private String name;// 主机名称
	private String ip;// 主机IP
	private String state_notes;// 状态
	private String description;// 详细描述
	/**
	 * Set by searchHostInfo to the row's 1-based position within the returned page, so it restarts
	 * at 1 on every page.
	 */
	private int hostInfoId;// 查询内容结果集索引主键
	/**
	 * Kept as text: searchHostInfo formats the date column as yyyy-MM-dd, dropping any time of
	 * day.
	 */
	private String time;//采集日期
	private String varchar_0;
	private String varchar_1;
	/**
	 * The only varchar_* field searchHostInfo fills, copied as is from tf_tt_port_info.varchar_2.
	 */
	private String varchar_2;
	private String varchar_3;

	public String getHost_type() {
		return host_type;
	}

	public void setHost_type(String host_type) {
		this.host_type = host_type;
	}

	public String getId() {
		return id;
	}

	public int getHostInfoId() {
		return hostInfoId;
	}

	public void setHostInfoId(int hostInfoId) {
		this.hostInfoId = hostInfoId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getVarchar_0() {
		return varchar_0;
	}

	public void setVarchar_0(String varchar_0) {
		this.varchar_0 = varchar_0;
	}

	public String getVarchar_1() {
		return varchar_1;
	}

	public void setVarchar_1(String varchar_1) {
		this.varchar_1 = varchar_1;
	}

	public String getVarchar_2() {
		return varchar_2;
	}

	public void setVarchar_2(String varchar_2) {
		this.varchar_2 = varchar_2;
	}

	public String getVarchar_3() {
		return varchar_3;
	}

	public void setVarchar_3(String varchar_3) {
		this.varchar_3 = varchar_3;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	

	public String getPort_moid() {
		return port_moid;
	}

	public void setPort_moid(String port_moid) {
		this.port_moid = port_moid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getState_notes() {
		return state_notes;
	}

	public void setState_notes(String state_notes) {
		this.state_notes = state_notes;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
