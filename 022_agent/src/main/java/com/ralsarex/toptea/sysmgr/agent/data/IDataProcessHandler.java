/*
 * Callbacks that a DataInfo processor implements: the stages of processing, error handling,
 * releasing a host and topic, and thread exit.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

/**
 * 
 * 数据处理接口
 *
 */
public interface IDataProcessHandler {
	
	public void release(String hostId, String topicId);

	public void afterProcess(DataInfo di);

	public void onProcess(DataInfo di);
	
	public void beforeProcess(DataInfo di);

	public void onError(DataInfo di, Throwable throwable);

	public void threadQuit(String threadName);
	
}
