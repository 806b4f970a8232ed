package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;

/**
 * 动作执行器, 由动作定义的beanId指定.
 */
public interface Invoker
{
	public void executeAction(ActionOrder order, Information actionInfo) throws AgentException;
}
