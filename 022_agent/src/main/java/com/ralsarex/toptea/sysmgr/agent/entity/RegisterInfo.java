package com.ralsarex.toptea.sysmgr.agent.entity;

import java.io.Serializable;

/**
 * Gateway为其下属Agent批量注册时的一项.
 */
public class RegisterInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String hostId;

	private String gwHostId;

	public RegisterInfo(String hostId, String gwHostId)
	{
		this.hostId = hostId;
		this.gwHostId = gwHostId;
	}

	public String getHostId()
	{
		return hostId;
	}

	public String getGwHostId()
	{
		return gwHostId;
	}
}
