package com.ralsarex.toptea.sysmgr.webframe.internal;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A script variable declared on a widget: &lt;var owner="widget id" id="name"&gt;script&lt;/var&gt;.
 * The value is raw script (a function, an array, a literal) and is written unquoted.
 */
public class Declare implements Serializable
{
	private String id;
	private String value;

	public Declare()
	{
		super();
	}

	public Declare(String id, String value)
	{
		this.id = id;
		this.value = value;
	}

	public void read(Element element)
	{
		id = element.getAttribute("id");
		value = element.getTextContent().trim();
	}

	public String getId()
	{
		return id;
	}

	public String getValue()
	{
		return value;
	}
}
