package com.ralsarex.toptea.sysmgr.agent.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Gateway. hostId为"0.0.0.0"的是缺省(虚拟)Gateway, 即中心本身.
 */
public class GatewayEntity extends RemoteObjectEntity
{
	private static final long serialVersionUID = 1L;

	/** hostId --> AgentEntity */
	private Map subAgents = new HashMap();

	public Map getSubAgents()
	{
		return subAgents;
	}
}
