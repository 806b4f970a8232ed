/*
 * Scheduler task whose run asks the injected MoStateManager to drop state rules for MOs that no
 * longer exist.
 */
package com.ralsarex.toptea.sysmgr.cm.state;

/**
 * 定时删除不存在的mo的状态规则的任务
 */
public class DeleteStateRuleByNotExistMoTask implements Runnable {

	MoStateManager moStateManager;

	@Override
	public void run() {
		moStateManager.deleteStateRuleByNotExistMo();
	}

	/**
	 * @param moStateManager
	 *            the moStateManager to set
	 */
	public void setMoStateManager(MoStateManager moStateManager) {
		this.moStateManager = moStateManager;
	}
}
