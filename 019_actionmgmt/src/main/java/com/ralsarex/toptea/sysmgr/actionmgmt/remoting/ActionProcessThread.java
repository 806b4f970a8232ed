/*
 * Runs one action order on a pool thread. It marks the order's ActionLog as processing and starts
 * a one-shot timeout timer. It then finds the template and the Invoker bean named by the order's
 * beanId parameter, and executes the action. An exception publishes a type-4 event on actionTopic.
 * A timeout with no recorded result publishes a type-3 event and cancels the action. release()
 * frees the queue slot exactly once per instance, whether the finally block in run() or the timer
 * thread reaches it first.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionManager;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionLog;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Invoker;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 动作处理线程<br>
 * 本类准备动作信息，并且调用invoker执行动作。
 * 生成TIMER线程，跟踪未在规定时间内反馈的动作(也就是超时的信息)，发布超时消息 <br>
 */
public class ActionProcessThread implements Runnable {
	private Log logger = LogFactory.getLog(ActionProcessThread.class);
	// 动作订单。
	private ActionOrder actionOrder;
	// 数据采集器服务接口
	private AgentManager agentManager;
	// 消息事件发布订阅中心(用于发送动作跟踪线程发来的消息通知)
	private TopicEventCenter topicEventCenter;

	private RemoteActionManager remoteActionManager;
	// 队列数据处理线程
	private ActionQueue queueThread;
	// 释放操作使用的锁
	private ReadWriteLock lock = new ReentrantReadWriteLock(false);

	/**
	 * True until the first release() call. It keeps queueThread.release() from being called twice
	 * for one action.
	 */
	private boolean releaseFlag = true;

	// 超时跟踪定时器
	private Timer timeoutTimer;

	/**
	 * ActionProcessThread构造函数
	 * 
	 * @param actionOrder
	 *            动作订单
	 */
	public ActionProcessThread(ActionOrder actionOrder) {
		this.actionOrder = actionOrder;
		// All collaborators are read from the global Context at construction, so those attributes
		// must exist before orders are queued.
		this.agentManager = (AgentManager) Context.getContext().getAttribute(
				"agentManager");
		this.remoteActionManager = (RemoteActionManager) Context.getContext()
				.getAttribute("remoteActionManager");
		this.topicEventCenter = (TopicEventCenter) Context.getContext()
				.getAttribute("topicEventCenter");
		this.queueThread = (ActionQueue) Context.getContext().getAttribute(
				"queueThread");
	}

	/**
	 * 执行<br>
	 * 1、调用beforeProcess() 进行前置动作，修改ActionLog的时间<br>
	 * 2、准备Information动作模板信息<br>
	 * 3、调用invoke接口的executeAction方法，执行动作<br>
	 * 4、调用afertProcess()，进行后置动作，清理数据 当管理器发现动作执行异常时，通过异步消息，通知通道发送动作出错信息。
	 */
	public void run() {
		try {
			// 进行前置动作
			beforeProcess();
			// 取出配置文件中传递过来的bean类型
			String beanId = actionOrder.getParameter("beanId");
			// 根据actionInfoId通过调用agent的接口，取出动作模板
			Information templateInfo = null;
			String templateId = actionOrder.getActionInfoId();
			// A null or empty template id leaves templateInfo null, and the invoker receives no
			// template.
			if (templateId != null && !"".equals(templateId)) {
				templateInfo = this.agentManager.getActionInfo(templateId);
			}
			String script = actionOrder.getParameter("script");
			if (logger.isDebugEnabled()) {
				logger.debug("使用" + beanId + "执行动作"
						+ actionOrder.getSerialNo() + ",script=" + script);
			}
			// 通过上下文获取invoke
			Invoker invoke = (Invoker) Context.getContext().getAttribute(beanId);
			// 调用executeAction方法，进行远程执行
			invoke.executeAction(actionOrder, templateInfo);
		} catch (Exception e) {
			logger.error("执行动作，id:" + actionOrder.getSerialNo(), e);

			// The listener stores _type as the log status. Status 4 is below 5, so the action is
			// counted as failed and an alarm is raised.
			Map info = new HashMap();
			info.put("_type", new Integer(4));
			info.put("serialNo", actionOrder.getSerialNo());
			info.put("_describe", e.getMessage());
			info.put("resourceId", actionOrder.getParameter("resourceId"));
			MapEvent event = new MapEvent(this, info);
			topicEventCenter.publishEvent("actionTopic", event);
		} finally {
			// The timer is not cancelled here. When it fires, it acts only if no result has pushed
			// the status above 2.
			afertProcess();
		}
	}

	/**
	 * 执行前置动作<br>
	 * 1、修改动作的实体的开始执行时间<br>
	 * 2、创建定时器线程，跟踪动作是否超时
	 */
	private void beforeProcess() {
		if (logger.isDebugEnabled()) {
			logger.debug("执行动作:" + actionOrder.getSerialNo() + ",前置处理");
		}
		// 动作id
		String serialNo = actionOrder.getSerialNo();
		// 在数据库中查找，并修改动作状态为执行中
		ActionLog actionLog = this.remoteActionManager.findActionLogById(
				serialNo, true);
		actionLog.setStartTime(new Timestamp(System.currentTimeMillis()));
		actionLog.setStatus(RomoteConstants.ACTION_STATUS_PROCESS);
		this.remoteActionManager.updateActionLog(actionLog);
		// 创建定时器，判断超时
		int timeout = actionLog.getTimeout();
		// A daemon timer, so a pending timeout does not keep the JVM running. There is one timer
		// thread per action.
		timeoutTimer = new Timer(true);
		// The timeout is in seconds. Multiplying by 1000L keeps the product a long, e.g. 30 gives
		// 30000 ms.
		timeoutTimer.schedule(new TimeoutTask(serialNo), timeout * 1000L);
	}

	private void afertProcess() {
		release();
	}

	/**
	 * 动作跟踪线程<br>
	 * 如果规定时间内，没有动作执行反馈，则认为动作执行超时
	 */
	class TimeoutTask extends TimerTask {
		// 动作id
		private String actionLogId;

		/**
		 * @param actionLogId
		 */
		public TimeoutTask(String actionLogId) {
			this.actionLogId = actionLogId;
		}

		/**
		 * 运行定时器<br>
		 * 1、查询数据库中动作实体，判断状态: 如果状态大于2，说明数据处理线程已经处理了该动作实体<br>
		 * 2、如果状态不大于2，说明该动作实体状态没有被修改过，属于超时情况。<br>
		 * 3、采用消息通知中心，发送 动作超时消息。<br>
		 * 4、取消动作
		 */
		@Override
		public void run() {
			// Cancelling the timer ends its thread after this single run.
			timeoutTimer.cancel();
			ActionLog actionLog = remoteActionManager.findActionLogById(
					actionOrder.getSerialNo(), true);
			int status = actionLog.getStatus();
			// A status above 2 means a result was already written, so the timeout is ignored.
			if (status <= 2) {
				Map info = new HashMap();
				// Type 3 becomes the log status in the listener. Any later result event for this
				// serial number is then dropped.
				info.put("_type", new Integer(3));
				info.put("serialNo", actionLogId);
				MapEvent event = new MapEvent(this, info);
				topicEventCenter.publishEvent("actionTopic", event);
				// 提前释放actionProess
				release();
				remoteActionManager.cancelAction(actionLogId);
			}
		}
	}

	/**
	 * 释放
	 */
	public void release() {
		// The write lock makes the check and the clear of releaseFlag atomic between the worker
		// thread and the timer thread.
		lock.writeLock().lock();
		if (this.releaseFlag) {
			this.queueThread.release();
			this.releaseFlag = false;
		}
		lock.writeLock().unlock();
	}
}
