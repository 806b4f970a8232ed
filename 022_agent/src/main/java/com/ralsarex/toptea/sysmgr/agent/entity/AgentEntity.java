package com.ralsarex.toptea.sysmgr.agent.entity;

/**
 * 远程Agent, 直接或经由所属的Gateway访问.
 */
public class AgentEntity extends RemoteObjectEntity
{
	private static final long serialVersionUID = 1L;

	private String route;

	/** 0 Telnet+Ftp, 1 Ssh */
	private int connectChannel;

	private GatewayEntity gateway;

	private long lastDeployTime;

	public String getRoute()
	{
		return route;
	}

	public void setRoute(String route)
	{
		this.route = route;
	}

	public int getConnectChannel()
	{
		return connectChannel;
	}

	public void setConnectChannel(int connectChannel)
	{
		this.connectChannel = connectChannel;
	}

	/**
	 * 设置所属的Gateway, 并加入其下属Agent
	 */
	public void addGateway(GatewayEntity gateway)
	{
		this.gateway = gateway;
		if (gateway != null)
			gateway.getSubAgents().put(getHostId(), this);
	}

	public String getGatewayHostId()
	{
		return gateway == null ? "0.0.0.0" : gateway.getHostId();
	}

	public boolean hasNonDefaultGateway()
	{
		return !"0.0.0.0".equals(getGatewayHostId());
	}

	public boolean isBindingToRemoteGateway()
	{
		return hasNonDefaultGateway();
	}

	public long getLastDeployTime()
	{
		return lastDeployTime;
	}

	public void setLastDeployTime(long lastDeployTime)
	{
		this.lastDeployTime = lastDeployTime;
	}
}
