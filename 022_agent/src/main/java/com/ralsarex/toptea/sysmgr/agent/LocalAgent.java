package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.sysmgr.agent.action.Action;
import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;
import com.ralsarex.toptea.sysmgr.agent.service.Service;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;

import java.util.Date;

/**
 * 运行于中心主机的Agent, hostId为"localhost@sysmgr".
 */
public interface LocalAgent extends Agent
{
	public Date currentTime();

	public Date getResourceTimestamp(String name);

	public void deployService(Service service) throws AgentException;

	/**
	 * 按调度表达式定时执行动作
	 */
	public void deployService(String scheduleExpr, Action action, Date timestamp) throws AgentException;

	public void undeployService(String serviceID) throws AgentException;

	public void startService(String serviceID) throws AgentException;

	public void stopService(String serviceID) throws AgentException;

	public ServiceState[] getServiceStateList() throws AgentException;

	public ServiceState getServiceState(String serviceID);

	public void executeAction(Action action) throws AgentException;

	public String executeAction(ActionDetail ad) throws AgentException;

	public void start();

	public void stop();
}
