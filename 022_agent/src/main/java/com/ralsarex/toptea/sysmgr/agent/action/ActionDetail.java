package com.ralsarex.toptea.sysmgr.agent.action;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 发往远程Agent执行的动作: 脚本、标识和结果的主题.
 */
public class ActionDetail implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String script;

	private String topicId;

	private String actionType;

	private Map parameters = new HashMap();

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

	public String getActionType()
	{
		return actionType;
	}

	public void setActionType(String actionType)
	{
		this.actionType = actionType;
	}

	public String getParameter(String name)
	{
		return (String) parameters.get(name);
	}

	public void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}
}
