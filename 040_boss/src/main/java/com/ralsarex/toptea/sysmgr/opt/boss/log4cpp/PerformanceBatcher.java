/*
 * Keeps the latest Performance for each object id and flushes the collected set in one updateSnap
 * call every two seconds on a daemon thread. Producers call addBatch from any thread; the timer
 * thread copies and clears the map under the map's own lock. setPerformanceManager must be called
 * before init, and init starts the thread once.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerformanceBatcher implements Runnable{
	private Log logger = LogFactory.getLog(getClass());
	private PerformanceManager performanceManager;
	//定时器线程
	private volatile Thread thread = new Thread(this);
	//保存最新应用状态
	private Map appStates=new HashMap();
	
	public PerformanceBatcher(){
		
	}
	
	public void setPerformanceManager(PerformanceManager performanceManager){
		this.performanceManager=performanceManager;
	}
	
	//启动定时器，2000ms执行一次 
	public void init() {
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Clearing the field ends the run loop. The interrupt wakes the sleep, the exception is
	 * caught, and the loop then sees null and exits.
	 */
	public void destroy(){
		Thread t = thread;
		thread = null;
		t.interrupt();
	}
	
	/**
	 * Entries are keyed by moId, so a newer state replaces an older one for the same object within
	 * a two-second window. Null is ignored.
	 */
	public void addBatch(Performance state) {
		if (state != null) {
			synchronized (appStates) {
					appStates.put(state.getMoId(), state);
				}
		}
	}

	public void addBatch(List states) {
		if (states != null) {
			synchronized (appStates) {
				for (Iterator iter = states.iterator(); iter.hasNext();) {
					Performance vo = (Performance) iter.next();
					appStates.put(vo.getMoId(), vo);
				}
			}
		}
	}
	
	public void run() {
		while (thread != null) {
			try {
				Thread.sleep(2000);
				// The size check outside the lock is only a quick test. Copying and clearing
				// happen together under the lock, so no entry added in between is lost.
				if (appStates.size() > 0) {
					Performance[] values = null;
					synchronized (appStates) {
						values = (Performance[]) appStates.values().toArray(
								new Performance[appStates.size()]);
						appStates.clear();
					}
					// updateSnap runs outside the lock, so producers are not blocked while it
					// works.
					performanceManager.updateSnap(values);
				}
			} catch (Exception e) {
				logger.error("更新应用状态失败", e);
			}
		}
	}
}
