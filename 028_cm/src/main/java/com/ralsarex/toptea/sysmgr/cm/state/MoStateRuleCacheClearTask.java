/*
 * Scheduled task that asks the injected manager for its cache age in hours and clears state-rule
 * caches by that age.
 */
package com.ralsarex.toptea.sysmgr.cm.state;

/**
 * 定时清理无访问流量的状态规则缓存
 */
public class MoStateRuleCacheClearTask implements Runnable {

	MoStateManager moStateManager;

	@Override
	public void run() {
		moStateManager.clearCache(moStateManager.getCacheHour());
	}

	/**
	 * @param moStateManager
	 *            the moStateManager to set
	 */
	public void setMoStateManager(MoStateManager moStateManager) {
		this.moStateManager = moStateManager;
	}
}
