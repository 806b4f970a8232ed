package com.ralsarex.toptea.sysmgr.subscribe;

/**
 * 告警提醒管理接口
 *
 */
public interface AlarmRemindManager {
	/**
	 * 通知所有的告警信息开始提醒
	 */
	public void checkRemind();
}
