package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.sysmgr.agent.action.ActionState;

import java.util.Map;

/**
 * Agent: 本地的LocalAgent或远程的RemoteAgent.
 */
public interface Agent
{
	public String getHostId();

	public Map getAgentState();

	/**
	 * 取消Action的执行
	 */
	public int cancelAction(String actionUID);

	public ActionState[] getActionStateList() throws Exception;
}
