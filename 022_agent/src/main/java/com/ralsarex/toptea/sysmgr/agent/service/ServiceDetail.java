package com.ralsarex.toptea.sysmgr.agent.service;

import java.io.Serializable;
import java.util.Date;

/**
 * 发往远程Agent部署的服务: 脚本、调度表达式和结果的主题.
 */
public class ServiceDetail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String scheduleExpr;

	private Date timestamp;

	private String script;

	private String topicId;

	private boolean repeatable = true;

	private int delay;

	private boolean daemon;

	private boolean persistence = true;

	private String resources;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getScheduleExpr()
	{
		return scheduleExpr;
	}

	public void setScheduleExpr(String scheduleExpr)
	{
		this.scheduleExpr = scheduleExpr;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getScript()
	{
		return script;
	}

	public void setScript(String script)
	{
		this.script = script;
	}

	public String getTopicId()
	{
		return topicId;
	}

	public void setTopicId(String topicId)
	{
		this.topicId = topicId;
	}

	public void setRepeatable(boolean repeatable)
	{
		this.repeatable = repeatable;
	}

	public void setDelay(int delay)
	{
		this.delay = delay;
	}

	public void setDaemon(boolean daemon)
	{
		this.daemon = daemon;
	}

	public void setPersistence(boolean persistence)
	{
		this.persistence = persistence;
	}

	public void setResources(String resources)
	{
		this.resources = resources;
	}

	public String toString()
	{
		return "ServiceDetail[id=" + id + ",name=" + name + ",scheduleExpr=" + scheduleExpr + ",topicId=" + topicId + "]";
	}
}
