/*
 * Listens on actionTopic and turns each MapEvent into the final update of an ActionLog. This
 * includes the timeout (type 3) and exception (type 4) events from ActionProcessThread. Only the
 * first event that finds the status below 3 is applied; later events for that log are dropped.
 * Result types below 5 raise an alarm, count as failures and are logged as failed; other types
 * count as successes. Logs whose return type is 2 or more are then queued for upload. The setters
 * must run before init(), since init() subscribes through topicEventCenter.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ailk.toptea.msgct.IMessageCenter;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionManager;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionLog;
import com.ralsarex.toptea.sysmgr.actionmgmt.stats.MinutelyCountStatistic;
import com.ralsarex.toptea.sysmgr.actionmgmt.stats.StatsManager;
import com.ralsarex.toptea.sysmgr.actionmgmt.util.LogUtil;
import com.ralsarex.toptea.util.StringUtil;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 接收并处理动作结果
 * 
 */
public class ActionResponseListener implements Listener {
	// 日志对象
	private Log logger = LogFactory.getLog(ActionResponseListener.class);
	// 远程动作管理
	private RemoteActionManager remoteActionManager;
	// 动作结果，采用消息发布完成
	private TopicEventCenter topicEventCenter;
	// 上传队列
	private UploadQueue uploadQueue;
	// 消息中心
	private IMessageCenter messageCenter;
	// 成功/失败计数
	private MinutelyCountStatistic successCount = null;
	/**
	 * Both per-minute counters are created in init(), so they are null until it runs.
	 */
	private MinutelyCountStatistic failCount = null;

	public void setRemoteActionManager(RemoteActionManager remoteActionManager) {
		this.remoteActionManager = remoteActionManager;
	}

	public void setTopicEventCenter(TopicEventCenter topicEventCenter) {
		this.topicEventCenter = topicEventCenter;
	}

	public void setUploadQueue(UploadQueue uploadQueue) {
		this.uploadQueue = uploadQueue;
	}

	public void setMessageCenter(IMessageCenter messageCenter) {
		this.messageCenter = messageCenter;
	}

	/**
	 * 初始化<br>
	 * 增加订阅，同时添加统计量
	 * 
	 */
	public void init() {
		failCount = StatsManager.getMinutelyCountStat("actFailData", "动作失败计数",
				true);
		successCount = StatsManager.getMinutelyCountStat("actSuccessData",
				"动作成功计数", true);
		// Subscription comes last, so the counters exist before any event can arrive.
		topicEventCenter.addListener("actionTopic", this);
	}

	public boolean accepts(EventObject event) {
		// Every MapEvent is accepted; onEvent relies on this for its cast.
		if (event instanceof MapEvent) {
			return true;
		}
		return false;
	}

	/**
	 * The identity hash makes the id distinct for each listener instance.
	 */
	public String getId() {
		return this.getClass().getName() + "@"
				+ Integer.toHexString(System.identityHashCode(this));
	}

	/**
	 * 处理动作执行反馈结果<br>
	 * 主要步骤如下：<br>
	 * 1、从传入的event中取出动作id，数据，描述等信息<br>
	 * 2、根据id查询数据库，判断动作状态是否大于等于3:如果是，则说明动作实体已经处理过，直接返回<br>
	 * 3、根据传入数据对动作实体对象进行编辑<br>
	 * 4、根据动作返回值，设置告警<br>
	 * 5、对于平台上发，则交给uploadQueue进行上发<br>
	 * @param event
	 *            消息event
	 */
	public void onEvent(EventObject event) {
		MapEvent mapEvent = (MapEvent) event;
		// 结果类型
		int resultType = ((Integer) mapEvent.get("_type")).intValue();
		// 动作id
		String serialNo = (String) mapEvent.get("serialNo");
		// 数据
		String data = (String) mapEvent.get("_data");
		// 描述
		String describe = (String) mapEvent.get("_describe");
		// 主机id
		String resourceId = (String) mapEvent.get("resourceId");
		// 查询动作实体
		ActionLog actionLog = this.remoteActionManager.findActionLogById(
				serialNo, true);
		int statuts = actionLog.getStatus();
		if (logger.isDebugEnabled()) {
			logger.debug("处理动作记录:" + serialNo + "数据");
		}
		// This is the once-only guard. A timeout that wrote 3 makes a later result event return
		// here unchanged.
		if (statuts >= 3) {
			// 表示动作如果已经处理过一次，就直接返回，没有必要在后续处理
			return;
		}
		// 对象编辑
		actionLog.setEndTime(new Timestamp(System.currentTimeMillis()));
		// The result type is stored directly as the status, so any type of 3 or more also closes
		// the log against later events.
		actionLog.setStatus(resultType);
		actionLog.setResult(data);
		actionLog.setStatusDetail(describe);

		// 更新于数据库
		this.remoteActionManager.updateActionLog(actionLog);
		if (logger.isDebugEnabled()) {
			logger.debug("更新动作结束");
		}
		int logResult = LogUtil.RESULT_SUCCESS;
		// 如果是错误:
		if (resultType < 5) {
			logResult = LogUtil.RESULT_FAILED;
			// 发送告警
			sendAlarm(resourceId, describe);
			// 计数工作
			failCount.increase();
		} else {
			successCount.increase();
		}
		// 执行动作日志
		LogUtil.log(LogUtil.OID_DA,// 日志类别
				actionLog.getId(), actionLog.getName(), LogUtil.OPER_TYPE_EXECUTE, logResult, "执行动作");
		// 判断是否需要上发，将需要上发的数据放入上发队列
		if (actionLog.getReturnType() < 2) {
			// 不上发
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("开始数据上发:" + serialNo);
		}
		// 放入上发队列
		this.uploadQueue.addQueue(actionLog);
	}

	/**
	 * 发送告警
	 * 
	 * @param resourceId
	 * @param content
	 */
	public void sendAlarm(String resourceId, String content) {
		// 告警
		Map alarmMap = new HashMap();
		// 资源ID
		alarmMap.put("resourceId", resourceId);
		// 数据源
		alarmMap.put("source", "dacp");
		// kpi
		alarmMap.put("kpi", "01");
		// 告警内容
		alarmMap.put("content", "在主机资源" + resourceId
				+ "上执行动作失败或超时:" + content);
		// 告警时间
		Date date = new Date(System.currentTimeMillis());
		// The alarm time is formatted with the format from StringUtil.
		DateFormat format = StringUtil.getDateFormatter();
		String time = format.format(date);
		alarmMap.put("time", time);
		// 告警采集开始时间
		alarmMap.put("collect_begin_time", "");
		// 告警采集结束时间
		alarmMap.put("collect_end_time", "");
		// 告警生成方
		alarmMap.put("creatorType", "0");
		// 告警等级
		alarmMap.put("grade", "3");
		List<Map> alarmList = new ArrayList<Map>();
		alarmList.add(alarmMap);
		// Turns the list into a JSON array holding one alarm object with the fields above.
		JSONArray array = JSONArray.fromObject(alarmList); // 将list<Map>转化为JSONArray
		String alarmStr = array.toString();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("动作执行失败，发送告警:" + alarmStr);
			}

			// 上发告警信息
			messageCenter.publishTextMessage("alarmMsg", false, alarmStr);
		} catch (Exception e) {

			// Publish errors are logged and swallowed, so onEvent still counts, logs and queues
			// the upload.
			logger.error("上传性能数据出错:\n" + alarmStr, e);
			e.printStackTrace();
		}
	}

}
