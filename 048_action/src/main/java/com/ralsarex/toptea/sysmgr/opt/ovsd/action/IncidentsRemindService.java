/*
 * Runs one reminder pass on its own thread: run() calls remind() on the action given through
 * setAction, which must be set before start(). Any SendException is logged, since run() cannot
 * throw it.
 */
package com.ralsarex.toptea.sysmgr.opt.ovsd.action;

import com.ralsarex.toptea.sysmgr.SendException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: OVSD事件解决短信提醒服务线程</p>
 * <p>Description: OVSD事件解决短信提醒服务线程</p>
 * 
 */

public class IncidentsRemindService extends Thread {

	/**
	 * Entries go to IncidentsRemindAction's log category, not this class's.
	 */
	private static Log logger = LogFactory.getLog(IncidentsRemindAction.class);
	private IncidentsRemindAction action;
	
	/**
	 * <p>Description: 服务线程，执行提醒</p>
	 */
	public void run() {
		try {
			action.remind();
		} catch (SendException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public void setAction(IncidentsRemindAction action) {
		this.action = action;
	}

}
