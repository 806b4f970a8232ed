package com.ralsarex.toptea.sysmgr.agent.action;

import com.ralsarex.toptea.sysmgr.agent.ExecutionContext;

/**
 * 在本地Agent上执行的动作.
 */
public interface Action
{
	public void execute();

	public void setContext(ExecutionContext context);

	public ExecutionContext getContext();
}
