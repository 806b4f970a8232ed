/*
 * Scheduled task whose run triggers one periodic state-rule check on the injected MoStateManager.
 */
package com.ralsarex.toptea.sysmgr.cm.state;

/**
 * 定时周期执行状态规则检查
 */
public class MoStateCheckTask implements Runnable {

	MoStateManager moStateManager;

	@Override
	public void run() {
		moStateManager.doStateCheck();
	}

	/**
	 * @param moStateManager
	 *            the moStateManager to set
	 */
	public void setMoStateManager(MoStateManager moStateManager) {
		this.moStateManager = moStateManager;
	}

}
