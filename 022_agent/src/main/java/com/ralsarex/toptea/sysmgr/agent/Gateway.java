package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 远程主机上的Gateway程序, 经Hessian(TCP)访问. 对下属Agent的操作以其hostId为第一个参数.
 */
public interface Gateway
{
	public String getHostId(String hostId);

	public Date currentTime(String hostId);

	public Map getGatewayState();

	public AgentEntity[] getSubAgents();

	public Map getAgentState(String hostId);

	public String getHostIp(String hostId);

	public String uname(String hostId);

	public String executeAction(String hostId, ActionDetail actionDetail);

	public int cancelAction(String hostId, String actionUID);

	public void deployService(String hostId, ServiceDetail serviceDetail);

	public void undeployService(String hostId, String serviceId);

	public void stopService(String hostId, String serviceId);

	public ServiceState[] getServiceStateList(String hostId);

	/**
	 * 下属Agent的全部服务, hostId --> (serviceId --> ServiceDetail)
	 */
	public void manageAllService(Map services);

	/**
	 * @param resType 1 Gateway资源, 0 Agent资源
	 * @param hosts 要下发的Agent, 可为null
	 */
	public void uploadResource(String path, byte[] resourceBytes, Date timestamp, int resType, List hosts);

	public void updateAgentResource(String hostId, String pattern, boolean autoAdd);

	public Date getResourceTimestamp(String hostId, String resourceName);

	public Date getResourceTimestamp(String hostId, String resourceName, int resType);

	public void changeManagerIp(String hostId, String ip);

	public Map getConfiguration(String hostId);

	/**
	 * @param hostId 为null时修改Gateway自身
	 * @return 1 已修改, 0 未改变
	 */
	public int modifyConfiguration(String hostId, Map config);

	public void shutdown(String hostId);

	public void removeAgent(String hostId);

	public void controlAgent(String hostId, String ip, int port);

	public void installAgent(String hostIp, String user, String passwd, String hostId, int channel, Properties prop);

	public void startAgent(String hostIp, String user, String passwd, String hostId, int channel);

	public void uninstallAgent(String hostIp, String user, String passwd, String hostId, int channel);

	public String uname(String hostIp, String user, String passwd, int channel);
}
