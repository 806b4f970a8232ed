package com.ralsarex.toptea.sysmgr.agent.action;

import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.event.Listener;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 动作单据: 要执行的动作定义、参数值和接收结果的监听器.
 */
public class ActionOrder
{
	private String actionInfoId;

	private String serialNo;

	private String topicId;

	private Listener listener;

	private Map parameters = new HashMap();

	public ActionOrder(String actionInfoId, Listener listener)
	{
		this.actionInfoId = actionInfoId;
		this.listener = listener;
	}

	/**
	 * @param params Parameter列表, 取其名称和值
	 */
	public ActionOrder(String actionInfoId, List params, String serialNo)
	{
		this.actionInfoId = actionInfoId;
		this.serialNo = serialNo;
		if (params != null)
		{
			for (Iterator it = params.iterator(); it.hasNext();)
			{
				Parameter p = (Parameter) it.next();
				setParameter(p.getName(), p.getValue());
			}
		}
	}

	public String getActionInfoId()
	{
		return actionInfoId;
	}

	public String getSerialNo()
	{
		return serialNo;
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

	public Listener getListener()
	{
		return listener;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public String getTopicId()
	{
		return topicId;
	}

	public void setTopicId(String topicId)
	{
		this.topicId = topicId;
	}
}
