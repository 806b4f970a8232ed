package com.ralsarex.toptea.sysmgr.agent.service;

import com.ralsarex.toptea.sysmgr.agent.ExecutionContext;

/**
 * 在本地Agent上长期运行的服务.
 */
public interface Service
{
	public void start();

	public void stop();

	public ServiceState getState();

	public void setContext(ExecutionContext context);

	public ExecutionContext getContext();
}
