/*
 * Receives batches of action orders from ThreadQueue and submits each one to the injected thread
 * pool as an ActionProcessThread. setThreadPool must be called before any batch is processed.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.sysmgr.actionmgmt.ThreadQueue;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;

import java.util.List;

/**
 * 动作执行线程队列
 * 
 */
public class ActionQueue extends ThreadQueue<ActionOrder> {

	private  ThreadPool threadPool;
	
	/**
	 * 设置线程池
	 * @param threadPool
	 */
	public void setThreadPool(ThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * from ThreadQueue 抽象方法实现，用于处理队列
	 */
	@Override
	protected void processQueue(List<ActionOrder> proList) {
		if (proList.size() > 0) {
			// The index never advances; removing element 0 on each pass empties proList in order.
			for (int i = 0; i < proList.size();) {
				// 取出动作实体
				ActionOrder actionOrder = proList.remove(i);
				// 动作执行线程
				this.threadPool.addThread(new ActionProcessThread(actionOrder));
			}
			return;
		}
	}
}
