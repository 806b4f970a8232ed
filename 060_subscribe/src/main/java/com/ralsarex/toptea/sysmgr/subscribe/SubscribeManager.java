/*
 * Declares the operations for storing subscription rules, either globally or on behalf of a user,
 * and for finding the rules, receivers, users and strategies that apply to an alarm.
 */
package com.ralsarex.toptea.sysmgr.subscribe;

import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *	 定制管理接口 
 *
 */
public interface SubscribeManager {
	
	public SubscribeEntity getSubscribe(String id);
	
	/**
	 * Returns a raw List, as do the other list getters without a type argument, so callers must
	 * cast the elements themselves.
	 */
	public List getUserSubscribes(String userId);
	
	public List getAllSubscribes();
	
	public void addSubscribe(SubscribeEntity rule);
	
	public void updateSubscribe(SubscribeEntity rule);
	
	public void removeSubscibe(String id);
	
	/**
	 * 获得默认告警发送信息内容
	 */
	public String getDefaultSendMessge();
	
	/**
	 * 添加提醒
	 * @param remind 提醒信息对象
	 */
	public void addAlarmRemind(AlarmRemindEntity remind);

	public void addSubscribe(SubscribeEntity subscribeRule, String userId);
	
	public void updateSubscribe(SubscribeEntity subscribeRule, String userId);

	public void removeSubscibe(String id, String userId);
	
	public List getSubscribesPathList();
	public List getSubscribesUserList();
	public String gerUserMobile(String id);
	public String ChineseToBytesString(String str);
	
	public Map getCacheAllRules();
	
	public int getMode();
	
	
	public List<String> getStrategyByAlarm(String id, int type);
	
	public Set<String> getSubscribeUsersByAlarm(AlarmInfo alarm);
	
	
	public List<SubscribeEntity> getSubscribesByAlarm(AlarmInfo alarm);

	public Set<String> getReceiversByAlarm(String alarmId);
	
}
