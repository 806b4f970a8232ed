/*
 * Holds one pending reminder for an alarm: the receivers, the message, and the timing fields used
 * to decide when the next reminder is due. getNextRemindTime works out the due time from the last
 * reminder time and an interval given in minutes. checkType chooses between the two CHECK_TYPE
 * constants.
 */
package com.ralsarex.toptea.sysmgr.subscribe;

import java.sql.Timestamp;

/**
 * 	提醒信息对象
 *
 */
public class AlarmRemindEntity {
	/** 间隔后提醒 */
	public final static int CHECK_TYPE_INTEVAL =0;
	/** 最大时间限制提醒 */
	public final static int CHECK_TYPE_TIME_LIMIT = 1;
	
	private String id;
	private String alarmId;
	/**
	 * Minutes between reminders; getNextRemindTime converts this to milliseconds.
	 */
	private int intervalTime;	
	private Timestamp lastRemindTime;
	private String phones;
	private String message;
	/**
	 * Starts as an empty string rather than null, as does dutyOfficerPhones.
	 */
	private String subscibeId = "";
	private Timestamp firstRemindTime;
	/**
	 * Zero until set; remindTimes also starts at zero.
	 */
	private long timeLimit = 0;
	private String dutyOfficerPhones = "";
	private int remindTimes = 0;
	
	private String strategyExpression;
	/**
	 * Holds CHECK_TYPE_INTEVAL or CHECK_TYPE_TIME_LIMIT, and starts at 0, which is
	 * CHECK_TYPE_INTEVAL.
	 */
	private int checkType;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAlarmId() {
		return alarmId;
	}
	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}
	
	public int getIntervalTime() {
		return intervalTime;
	}
	public void setIntervalTime(int intervalTime) {
		this.intervalTime = intervalTime;
	}
	public Timestamp getLastRemindTime() {
		return lastRemindTime;
	}
	public void setLastRemindTime(Timestamp lastSendTime) {
		this.lastRemindTime = lastSendTime;
	}
	public String getPhones() {
		return phones;
	}
	public void setPhones(String phones) {
		this.phones = phones;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * 获取下一次提醒时间
	 * @return 毫秒
	 */
	public long getNextRemindTime() {
		// lastRemindTime must be set first, or this throws NullPointerException. Example: a last
		// reminder at time T with intervalTime 5 gives T + 5*60*1000 = T + 300000 ms.
		return this.lastRemindTime.getTime() + this.intervalTime * 60*1000;
	}
	public String getSubscibeId() {
		return subscibeId;
	}
	public void setSubscibeId(String subscibeId) {
		this.subscibeId = subscibeId;
	}
	public long getTimeLimit() {
		return timeLimit;
	}
	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}
	public Timestamp getFirstRemindTime() {
		return firstRemindTime;
	}
	public void setFirstRemindTime(Timestamp firstRemindTime) {
		this.firstRemindTime = firstRemindTime;
	}
	public String getDutyOfficerPhones() {
		return dutyOfficerPhones;
	}
	public void setDutyOfficerPhones(String dutyOfficerPhones) {
		this.dutyOfficerPhones = dutyOfficerPhones;
	}
	public int getRemindTimes() {
		return remindTimes;
	}
	public void setRemindTimes(int remindTimes) {
		this.remindTimes = remindTimes;
	}
	public String getStrategyExpression() {
		return strategyExpression;
	}
	public void setStrategyExpression(String strategyExpression) {
		this.strategyExpression = strategyExpression;
	}
	public int getCheckType() {
		return checkType;
	}
	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}
	
}
