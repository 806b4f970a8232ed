package com.ralsarex.toptea.sysmgr.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 动作或服务模板的定义: 标识、名称、执行它的bean和参数.
 */
public class Information implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String beanId;

	private String group;

	private List parameters = new ArrayList();

	public Information(String id, String name, String beanId, String group)
	{
		this.id = id;
		this.name = name;
		this.beanId = beanId;
		this.group = group;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getBeanId()
	{
		return beanId;
	}

	public String getGroup()
	{
		return group;
	}

	public List getParameters()
	{
		return parameters;
	}

	/**
	 * @return 同名参数, 没有则为null
	 */
	public Parameter getParameter(String name)
	{
		for (Iterator it = parameters.iterator(); it.hasNext();)
		{
			Parameter p = (Parameter) it.next();
			if (p.getName().equals(name))
				return p;
		}
		return null;
	}
}
