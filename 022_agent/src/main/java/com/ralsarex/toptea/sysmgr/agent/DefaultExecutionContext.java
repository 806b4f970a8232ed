package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * 缺省的执行上下文, 事件经话题中心发布.
 */
public class DefaultExecutionContext implements ExecutionContext
{
	private String id;

	private String name;

	private TopicEventCenter topicEventCenter;

	private Map parameters = new HashMap();

	public DefaultExecutionContext(String id, String name, TopicEventCenter topicEventCenter)
	{
		this.id = id;
		this.name = name;
		this.topicEventCenter = topicEventCenter;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getParameter(String name)
	{
		return (String) parameters.get(name);
	}

	public void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	public Enumeration getParameterNames()
	{
		return Collections.enumeration(parameters.keySet());
	}

	public Map getParameters()
	{
		return Collections.unmodifiableMap(parameters);
	}

	public void publishEvent(String topic, EventObject event)
	{
		topicEventCenter.publishEvent(topic, event);
	}

	public void publishEvent(EventObject event)
	{
		publishEvent(getParameter("topic"), event);
	}
}
