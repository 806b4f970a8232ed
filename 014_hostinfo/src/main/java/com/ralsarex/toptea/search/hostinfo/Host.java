/*
 * Holds one row of the name-or-IP host lookup in SearchHostInfoImpl.searchHost: device type, name,
 * IP and port mo id from v_host_port.
 */
package com.ralsarex.toptea.search.hostinfo;

/**
 * @ClassName Host
 * @Description 查询一条模糊查询的主机信息
 * 
 */
public class Host {
	private String port_moid;

	public String getPort_moid() {
		return port_moid;
	}

	public void setPort_moid(String port_moid) {
		this.port_moid = port_moid;
	}

	/**
	 * Not read from the database: searchHost sets it to the row's 1-based position in its result
	 * list.
	 */
	private long hostId;// 主键id
	private String host_type;// 设备型号
	private String name;// 主机名称
	private String ip;// 主机IP

	public long getHostId() {
		return hostId;
	}

	public void setHostId(long hostId) {
		this.hostId = hostId;
	}

	public String getHost_type() {
		return host_type;
	}

	public void setHost_type(String host_type) {
		this.host_type = host_type;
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
}
