/*
 * Describes one notification strategy of a subscription rule, parsed from a colon-separated
 * expression into a type, a time window and a count. The window is kept both as a number of units
 * and in milliseconds, and getDesc turns it back into readable text. SubscribeEntity groups
 * strategies by type and sets the rule back-reference, which clone clears.
 */
package com.ralsarex.toptea.sysmgr.subscribe;

import java.util.HashSet;
import java.util.Set;

public class SubscribeStrategy implements Cloneable{

	/** 提醒时间单位转换表示，分钟 */
	public static final int TIME_UNIT_MINUTE = 0;
	/** 提醒时间单位转换表示，小时 */
	public static final int TIME_UNIT_HOUR = 1;
	/** 提醒时间单位转换表示，天 */
	public static final int TIME_UNIT_DAY = 2;
	
	/**
	 * Milliseconds per unit, indexed by TIME_UNIT_MINUTE, TIME_UNIT_HOUR and TIME_UNIT_DAY;
	 * TIME_UNIT_CAPTIONS uses the same order.
	 */
	public static final long[] TIME_UNIT_CONVERSIONS = new long[]{1000*60, 60*60*1000, 24*60*60*1000};
	
	public static final String [] TIME_UNIT_CAPTIONS = new String[]{"分钟","小时","天"};
	
	/** 策略类型：无策略，直接发 */
	public final static int STRATEGY_TYPE_NONE = 0;
	/** 策略类型：单位时间提醒频率 */
	public final static int STRATEGY_TYPE_FREQUENCY = 1;
	/** 策略类型：处理时限提醒 */
	public final static int STRATEGY_TYPE_TIME_LIMIT = 2;

	private String ruleId;
	/** 提醒策略类型，0: 无策略，直接发，1：单位时间提醒频率，2：超过处理时限提醒 */
	private int type;
	/** 策略优先级 */
	private int priority;
	/** 策略提醒表达式 */
	private String expression;
	/** 时间数量表示 */
	private int timeInterval;
	/** 时间单位表示,其中0：分钟，1：小时，2：天 */
	private int timeUnit;
	/** 时间间隔的毫秒数 */
	private long timeIntervalMillis;
	
	/** 次数 */
	private int count;
	
	private String grades;
	private String receivers;
	
	private int beginHour;
	private int endHour;
	
	/** 策略触发后提醒间隔周期 */
	private int remindPeriod;
	
	/** 策略触发后提醒次数 */
	private int remindTimes;
	
	private SubscribeEntity rule;
	
	public String getRuleId() {
		return ruleId;
	}
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public String getExpression() {	
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
		// The expression format is type[:unit:interval[:count]]. For "1:1:2:5" the type is 1
		// (frequency), the unit is 1 (hour), the interval is 2 and the count is 5. For "2:0:30"
		// the window is 30 minutes and the count is not read. Type 0 needs only "0" and leaves the
		// other fields as they were.
		String[] temps = expression.split(":");
		this.type = Integer.parseInt(temps[0]);
		if ((this.type == STRATEGY_TYPE_FREQUENCY) || (this.type == STRATEGY_TYPE_TIME_LIMIT)){
			this.timeUnit = Integer.parseInt(temps[1]);
			this.timeInterval = Integer.parseInt(temps[2]);
			// The table holds longs, so this product is computed in long arithmetic. For "1:1:2:5"
			// it gives 2 * 3600000 = 7200000 ms, and for "2:0:30" it gives 1800000 ms.
			this.timeIntervalMillis = this.timeInterval * TIME_UNIT_CONVERSIONS[this.timeUnit];			
		}
		if (this.type == STRATEGY_TYPE_FREQUENCY)
			this.count = Integer.parseInt(temps[3]);
		
	}
	
	public String getGrades() {
		return grades;
	}
	public void setGrades(String grades) {
		this.grades = grades;
	}
	public String getReceivers() {
		return receivers;
	}
	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}
	public int getBeginHour() {
		return beginHour;
	}
	public void setBeginHour(int beginHour) {
		this.beginHour = beginHour;
	}
	public int getEndHour() {
		return endHour;
	}
	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}
	public int getTimeInterval() {
		return timeInterval;
	}
	public int getTimeUnit() {
		return timeUnit;
	}
	public int getCount() {
		return count;
	}
	public long getTimeIntervalMillis() {
		return timeIntervalMillis;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getRemindTimes() {
		return remindTimes;
	}
	public void setRemindTimes(int remindTimes) {
		this.remindTimes = remindTimes;
	}
	public int getRemindPeriod() {
		return remindPeriod;
	}
	public void setRemindPeriod(int remindPeriod) {
		this.remindPeriod = remindPeriod;
	}
	
	public long getRemindIntervalMillis() {
		// remindPeriod is in minutes; for example, 5 gives 300000 ms.
		return this.remindPeriod * 60000; 
	}
	
	public SubscribeEntity getRule() {
		return rule;
	}
	public void setRule(SubscribeEntity rule) {
		this.rule = rule;
	}
	public Object clone() throws CloneNotSupportedException
	{
		SubscribeStrategy strategy = (SubscribeStrategy)super.clone();
		// super.clone copies every field and only the rule link is cleared, so
		// SubscribeEntity.clone returns strategies not yet tied to any rule.
		strategy.setRule(null);
		return strategy;
	}
	
	public String getDesc(){
		if (this.type == STRATEGY_TYPE_FREQUENCY){
			// For "1:1:2:5" this returns "[2小时内发生5次]", and for "2:0:30" it returns "[30分钟内未解决]".
			// Any other type gives an empty string.
			return "[" + getTimeInterval() + TIME_UNIT_CAPTIONS[getTimeUnit()] + "内发生" + getCount() + "次]";
		}
		else if (this.type == STRATEGY_TYPE_TIME_LIMIT){
			return "[" + getTimeInterval() + TIME_UNIT_CAPTIONS[getTimeUnit()] + "内未解决]";
		} else
			return "";		
	}
	
	public static void main(String args[]) throws CloneNotSupportedException
	{
		// Prints a two-element set and touches no strategy state.
		Set set = new HashSet();
		set.add("A");
		set.add("B");		
		System.out.println(set);

	}
}
