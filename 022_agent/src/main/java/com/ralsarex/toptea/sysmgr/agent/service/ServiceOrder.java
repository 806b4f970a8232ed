package com.ralsarex.toptea.sysmgr.agent.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务单据: 一个服务模板按同一调度表达式部署的一组实例(Item).
 */
public class ServiceOrder implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;

	private String templateId;

	private String scheduleExpr;

	private Date timestamp = new Date();

	private List items = new ArrayList();

	/**
	 * @param id 为null时由AgentManager在部署模板时给出
	 */
	public ServiceOrder(String id, String templateId, String scheduleExpr)
	{
		this.id = id;
		this.templateId = templateId;
		this.scheduleExpr = scheduleExpr;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTemplateId()
	{
		return templateId;
	}

	public String getScheduleExpr()
	{
		return scheduleExpr;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public List getItems()
	{
		return items;
	}

	public void addItem(Item item)
	{
		items.add(item);
	}

	/**
	 * 服务实例, 带有实例的参数值.
	 */
	public static class Item implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private String id;

		private Map values = new HashMap();

		public Item(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}

		public String get(String name)
		{
			return (String) values.get(name);
		}

		public void set(String name, String value)
		{
			values.put(name, value);
		}

		public Enumeration names()
		{
			return Collections.enumeration(values.keySet());
		}
	}
}
