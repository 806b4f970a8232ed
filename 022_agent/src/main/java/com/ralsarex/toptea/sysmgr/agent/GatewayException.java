package com.ralsarex.toptea.sysmgr.agent;

/**
 * Gateway操作异常.
 */
public class GatewayException extends AgentException
{
	private static final long serialVersionUID = 1L;

	public GatewayException(String message)
	{
		super(message);
	}

	public GatewayException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
