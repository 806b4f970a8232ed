/*
 * A periodic TimerTask that hands each timer tick to RemoteActionManager.timerUpload(); the
 * manager must be injected through the setter before the task is scheduled.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionManager;

import java.util.TimerTask;

public class TimerUpload extends TimerTask {
	private RemoteActionManager remoteActionManager;
	@Override
	public void run() {
		// Under java.util.Timer, an exception escaping here ends the timer thread and cancels
		// every task on that timer, and that includes a NullPointerException when the setter was
		// never called.
		remoteActionManager.timerUpload();
	}
	/**
	 * remoteActionManager
	 * @param remoteActionManager the remoteActionManager to set
	 */
	public void setRemoteActionManager(RemoteActionManager remoteActionManager) {
		this.remoteActionManager = remoteActionManager;
	}

}
