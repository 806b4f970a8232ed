/*
 * Root window with the fixed id "_root" and the index page as its URL.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

/**
 * 应用
 */
public class Application extends Window
{
	public static final String ID = "_root";

	public Application()
	{
		setId(ID);
		setURL("/webframe/index.jsp");
	}
}
