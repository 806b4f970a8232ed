package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.sysmgr.agent.action.ActionDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceDetail;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;

import java.util.Date;
import java.util.Map;

/**
 * 远程主机上的Agent程序, 经Hessian(TCP)访问.
 */
public interface RemoteAgent extends Agent
{
	public Date currentTime();

	public String getHostIp();

	public String uname();

	/**
	 * @return 当前登录的管理IP
	 */
	public String who();

	public void deployService(ServiceDetail serviceDetail);

	public void undeployService(String serviceId);

	public void stopService(String serviceId);

	public ServiceState[] getServiceStateList();

	/**
	 * 执行动作, 结果以数据文件上报到动作的主题
	 */
	public String executeAction(ActionDetail actionDetail);

	/**
	 * @return 资源的时间戳, 不存在时为0
	 */
	public Date getResourceTimestamp(String resourceName);

	public void uploadResource(String resourceName, byte[] resourceBytes, Date timestamp);

	public void changeManagerIp(String ip);

	public Map getConfiguration();

	public void modifyConfiguration(Map config);

	public void shutdown();
}
