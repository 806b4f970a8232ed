/*
 * Drains each batch of ActionLog entries handed over by the ThreadQueue base class and starts one
 * UploadProcessThread per entry on the injected thread pool.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.sysmgr.actionmgmt.ThreadQueue;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionLog;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadQueue extends ThreadQueue<ActionLog> {
	/** logger */
	private Log logger = LogFactory.getLog(UploadQueue.class);
	private ThreadPool threadPool;

	/**
	 * threadPool
	 * 
	 * @param threadPool
	 *            the threadPool to set
	 */
	public void setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	@Override
	protected void processQueue(List<ActionLog> proList) {
		if (proList.size() > 0) {
			while (proList.size() > 0) {
				// Taking entries from the front dispatches them in list order and leaves the list
				// empty when the loop ends.
				ActionLog actionLog = proList.remove(0);
				if (logger.isDebugEnabled()) {
					logger
							.debug("处理数据：" + actionLog.getId() + "上发线程");
				}
				this.threadPool.addThread(new UploadProcessThread(actionLog));
			}
		}
	}
}
