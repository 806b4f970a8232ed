package com.ralsarex.toptea.sysmgr.agent.entity;

import java.io.Serializable;

/**
 * 远程对象(Agent或Gateway). 状态位: 4 托管, 2 运行, 1 连通; 7 正常, 4 停止, 0 不托管.
 */
public class RemoteObjectEntity implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int S_MANAGED = 4;

	public static final int S_UNMANAGED = 0;

	private String hostId;

	private String hostIp;

	private String caption;

	private int port;

	private int status = S_MANAGED;

	/** 最近一次注册的时间, -1表示从未注册 */
	private long lastRegisterTime = -1;

	public String getHostId()
	{
		return hostId;
	}

	public void setHostId(String hostId)
	{
		this.hostId = hostId;
	}

	public String getHostIp()
	{
		return hostIp;
	}

	public void setHostIp(String hostIp)
	{
		this.hostIp = hostIp;
	}

	public String getCaption()
	{
		return caption == null ? hostId : caption;
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getStatusDesc()
	{
		if (!isManaged())
			return "不托管";
		return (status & 2) != 0 ? "运行" : "停止";
	}

	public boolean isManaged()
	{
		return (status & S_MANAGED) != 0;
	}

	public long getLastRegisterTime()
	{
		return lastRegisterTime;
	}

	public void setLastRegisterTime(long lastRegisterTime)
	{
		this.lastRegisterTime = lastRegisterTime;
	}
}
