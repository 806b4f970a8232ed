package com.ralsarex.toptea.sysmgr.agent;

/**
 * 主机没有安装Agent.
 */
public class AgentNotInstalledException extends AgentException
{
	private static final long serialVersionUID = 1L;

	public AgentNotInstalledException(String message)
	{
		super(message);
	}
}
