package com.ralsarex.toptea.sysmgr.agent;

/**
 * Agent操作异常.
 */
public class AgentException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public AgentException(String message)
	{
		super(message);
	}

	public AgentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
