package com.ralsarex.toptea.sysmgr.agent;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.Map;

/**
 * 动作或服务的执行上下文.
 */
public interface ExecutionContext
{
	public String getId();

	public String getName();

	public String getParameter(String name);

	public Enumeration getParameterNames();

	public Map getParameters();

	public void publishEvent(String topic, EventObject event);

	/**
	 * 发布到参数topic指定的话题
	 */
	public void publishEvent(EventObject event);
}
