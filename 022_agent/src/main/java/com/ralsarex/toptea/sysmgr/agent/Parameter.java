package com.ralsarex.toptea.sysmgr.agent;

import java.io.Serializable;

/**
 * 动作或服务模板的参数. 值为空时由动作单据或服务实例给出.
 */
public class Parameter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String type;

	private String value;

	private boolean mandatory;

	private String description;

	/**
	 * 供按属性构造参数的调用者(如 JSON 转换)使用.
	 */
	public Parameter()
	{
	}

	public Parameter(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}

	public void setMandatory(boolean mandatory)
	{
		this.mandatory = mandatory;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
