/*
 * Runnable task that, on each run, delegates to the manager's checkRemind; setRemindManager must
 * be called before run.
 */
package com.ralsarex.toptea.sysmgr.subscribe.impl;

import com.ralsarex.toptea.sysmgr.subscribe.AlarmRemindManager;

/*************************************************************************
 * 描述： 告警提醒检查任务
 **************************************************************************/
public class AlarmRemindChecker implements Runnable{

	private AlarmRemindManager remindManager;
	
	public void setRemindManager(AlarmRemindManager _manager){
		remindManager = _manager;
	}
	
	@Override
	public void run() {
		// A NullPointerException is thrown here if no manager was set first.
		remindManager.checkRemind();
	}
	

}
