package com.ralsarex.toptea.sysmgr.agent;

import com.ralsarex.toptea.sysmgr.agent.entity.IpAddressInfo;
import com.ralsarex.toptea.sysmgr.agent.entity.RegisterInfo;

import java.util.Map;

/**
 * Methods are grouped by the divider comments: agent registration, event publishing, gateway
 * management and agent-manager queries.
 */
public interface IHessianService
{
	
	
	/**
	 * Three overloads register by routerId, with an optional count and host. Keep any shared
	 * behaviour consistent across all three.
	 */
	public void registerRemoteAgent(String routerId) throws AgentException;
	
	public void registerRemoteAgent(String routerId, int count) throws AgentException;
	
	public void registerRemoteAgent(String host, String routerId, int count) throws AgentException ;
	
	public void unregisterRemoteAgent(String routerId) throws AgentException;

	//----------------------------------event service
	/**
	 * 发布一个简单的事件
	 */
	public void publishEvent(String type, 
			String message, String source, String code);

	/**
	 * Same as the four-argument publishEvent, with an extra name argument.
	 */
	public void publishEvent(String type, 
					String message, String source, String code, String name);
	  
	/**
	 * 发布一个详细的事件
	 * 
	 * @param detail
	 */
	public void publishEvent(String type, String message, 
			String source, boolean state, String code, String detail);
	
	
	//----------------------------------gateway manager
	/**
	 * 注册一个Gateway
	 * @param name
	 * @throws GatewayException
	 */
	public void registerGateway(String name, int port) throws GatewayException;

	/**
	 * 注册一个Gateway并设置入口IP
	 * @param name
	 * @throws GatewayException
	 */
	public void registerGateway(String name, int port, IpAddressInfo ipip) throws GatewayException;
	
	/**
	 * 注销一个Gateway
	 * @param name
	 * @throws GatewayException
	 */	
	public void unregisterGateway(String name) throws GatewayException;
	
	
	/**
	 * 取得集群内所有的ServiceOrder对象
	 * @return
	 * @throws GatewayException
	 */
	public Map getAllServiceOrders() throws GatewayException;
	
	/**
	 * 取得所有service 列表
	 * @return
	 * @throws GatewayException
	 */
	public Map getAllServiceInfos() throws GatewayException;


	/**
	 * 为gateway注册一个子的remote agent
	 * @param gatewayName
	 * @param name
	 * @param host
	 * @throws GatewayException
	 */
	public void registerSubAgent(String gatewayName, String name, String host, int port) throws GatewayException;
	
	/**
	 * 批量注册agent
	 * @param registerInfo
	 * @throws GatewayException
	 */
	public void registerSubAllAgent(RegisterInfo[] registerInfo) throws GatewayException;
	
	
	//----------------------------------agent manager
	/**
	 * get ftp info form agent
	 * @return
	 */
	public String[] getFtpInfo();
	/**
	 * 取得所有gateway入口IP
	 * @return
	 */
	public Map getAllGatewayIpAddress();
	
	/**
	 * 取得集群内agent入口IP
	 * @return IpAddressInfo[] 
	 */
	public IpAddressInfo[] fetchAllManagerIp();
	
}
