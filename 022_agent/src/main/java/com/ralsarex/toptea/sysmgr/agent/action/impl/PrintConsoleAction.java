/*
 * Prints the context's "toPrint" parameter to standard output; setContext must run before execute,
 * which reads the context field.
 */
package com.ralsarex.toptea.sysmgr.agent.action.impl;

import com.ralsarex.toptea.sysmgr.agent.ExecutionContext;
import com.ralsarex.toptea.sysmgr.agent.action.Action;

public class PrintConsoleAction implements Action
{
	ExecutionContext ctx;

	public void execute()
	{
		String toPrint = ctx.getParameter("toPrint");
		
		System.out.println(toPrint);		
	}

	public void setContext(ExecutionContext context)
	{
		ctx = context;	
	}

	public ExecutionContext getContext()
	{
		return ctx;
	}
}
