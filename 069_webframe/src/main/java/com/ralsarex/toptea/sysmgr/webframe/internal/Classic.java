/*
 * Window whose page URL carries its id and a navigation style code (LIST, TREE or OUTLOOK) read
 * from the XML style attribute.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import org.w3c.dom.Element;

public class Classic extends Window
{
	public static final int LIST = 0;
	public static final int TREE = 1;
	public static final int OUTLOOK = 2;
	private int navigateStyle;
	
	public Classic()
	{
		navigateStyle = LIST;
	}

	public int getNavigateStyle()
	{
		return navigateStyle;
	}

	public void init()
	{
		super.init();
		// Uses whatever navigateStyle holds when init runs; e.g. id "a" with TREE gives
		// /webframe/classic.jsp?id=a&style=1.
		setURL(new StringBuffer("/webframe/classic.jsp?id=")
			.append(getId()).append("&style=").append(navigateStyle).toString());
	}

	public void setNavigateStyle(int navigateStyle)
	{
		this.navigateStyle = navigateStyle;
	}
	
	void read(Element element)
	{
		super.read(element);
		
		// The match ignores case; any other value keeps the current style, which is LIST from the
		// constructor.
		String style = element.getAttribute("style");
		if("outlook".equalsIgnoreCase(style))
		{
			setNavigateStyle(OUTLOOK);
		}
		else if("tree".equalsIgnoreCase(style))
		{
			setNavigateStyle(TREE);
		}
	}
}
