package com.ralsarex.toptea.sysmgr.agent;

import java.util.EventObject;

/**
 * Agent上报的一个数据包, 以主题发布到话题中心. 数据为null表示结束.
 */
public class Packet extends EventObject
{
	private static final long serialVersionUID = 1L;

	private String hostId;

	private String sourceId;

	private String data;

	private String threadName;

	private String processTime;

	public Packet(String hostId, String sourceId, String data, String threadName, String processTime)
	{
		super(hostId);
		this.hostId = hostId;
		this.sourceId = sourceId;
		this.data = data;
		this.threadName = threadName;
		this.processTime = processTime;
	}

	public String getHostId()
	{
		return hostId;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public String getData()
	{
		return data;
	}

	public String getThreadName()
	{
		return threadName;
	}

	public String getProcessTime()
	{
		return processTime;
	}
}
