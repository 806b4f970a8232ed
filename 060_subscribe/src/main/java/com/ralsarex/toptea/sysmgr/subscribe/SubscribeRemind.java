/*
 * Holds the state of one reminder, tied to an alarm and a rule. Its timing fields are stored as
 * longs, alongside a count of reminders sent. checkType selects one of the two CHECK_TYPE
 * constants. A private helper moves up one level in a dot-separated path, toward PATH_ROOT.
 */
package com.ralsarex.toptea.sysmgr.subscribe;

/**
 * 定制提醒对象
 *
 */
public class SubscribeRemind {

	/** 以提醒次数检查 */
	public final static int CHECK_TYPE_REMIND = 0;
	
	/** 以处理时限为条件检查 */
	public final static int CHECK_TYPE_DEALTIME = 1;
	
	private String id;
	private String alarmId;
	private String ruleId;
	private String strategyExpression;
	/**
	 * Holds CHECK_TYPE_REMIND or CHECK_TYPE_DEALTIME, and defaults to 0, which is
	 * CHECK_TYPE_REMIND.
	 */
	private int checkType;
	private long firstRemindTime;
	private long lastRemindTime;
	private long remindInterval;
	private int remindCount;
	
	/** 根路径 */
	public static final String PATH_ROOT = "-1";
	
	public String getRuleId() {
		return ruleId;
	}
	public void setRuleId(String rule) {
		this.ruleId = rule;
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
	public long getFirstRemindTime() {
		return firstRemindTime;
	}
	public void setFirstRemindTime(long firstRemindTime) {
		this.firstRemindTime = firstRemindTime;
	}
	public long getLastRemindTime() {
		return lastRemindTime;
	}
	public void setLastRemindTime(long lastRemindTime) {
		this.lastRemindTime = lastRemindTime;
	}
	public long getRemindInterval() {
		return remindInterval;
	}
	public void setRemindInterval(long remindInterval) {
		this.remindInterval = remindInterval;
	}
	public int getRemindCount() {
		return remindCount;
	}
	public void setRemindCount(int remindCount) {
		this.remindCount = remindCount;
	}
	public String getAlarmId() {
		return alarmId;
	}
	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	/**
	 * 获取上级路径，直接输入则自动裁剪最后一段返回
	 * @param moPath
	 * @return path or null 
	 */
	private static String _getUpLevelPath(String moPath) {
		// Null and the root path have no parent, so both give null.
		if ((moPath == null) || (SubscribeRemind.PATH_ROOT.equals(moPath)))
			return null;
		else {
			// Cuts at the last dot, so "1.2.3" gives "1.2". A path with no dot, such as "5", sits
			// one level below the root and gives "-1".
			int pos = moPath.lastIndexOf(".");
			if (pos == -1)
				return SubscribeRemind.PATH_ROOT;					
			return moPath.substring(0, pos);
		}
				
	}
	
	
	
	public static void main(String[] args){

		String str = "123;;";
		// With a limit of 3, split keeps trailing empty strings, so "123;;" gives ["123", "", ""]
		// and all three indexes exist. Without the limit, the result would be only ["123"] and
		// temp[1] would throw.
		String[] temp = str.split(";", 3);
		for (int i = 0; i < 3; i++)
			System.out.println("[" + i + "] : " + temp[i]);
    }

}
