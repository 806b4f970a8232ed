package com.ralsarex.toptea.sysmgr.agent.action;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Agent上一个动作的执行状态.
 */
public class ActionState implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String topicId;

	private Timestamp timestamp;

	private int status;

	public void setId(String id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setTopicId(String topicId)
	{
		this.topicId = topicId;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
}
