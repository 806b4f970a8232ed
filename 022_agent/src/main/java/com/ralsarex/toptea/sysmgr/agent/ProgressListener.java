package com.ralsarex.toptea.sysmgr.agent;

/**
 * 安装进度回调接口.
 */
public interface ProgressListener
{
	/**
	 * @param stage 进度, 如"0.5", "1"为结束
	 * @param message 进度说明
	 */
	public void currentState(String stage, String message);
}
