/*
 * Deletes expired alarms one grade at a time. Each grade keeps its alarms for a number of days, 90
 * by default, and setCleanDays can override this from a comma-separated string. For each of the
 * five grade slots, run builds an AlarmFilterInfo whose end time is that many days before now. It
 * passes the filter to the AlarmManager along with a discharge user picked at random from
 * setCleanUsers' list and the current clear method. setAlarmManager must be called before run.
 */
package com.ralsarex.toptea.sysmgr.fm;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 日常告警清理类。
 *
 */
public class DailyAlarmCleaner implements Runnable {
	
	/**
	 * 日志输出对象。
	 */
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * 告警管理器。
	 */
	private AlarmManager alarmManager;
	
	/**
	 * 默认清除天数。
	 */
	private int DEFAULT_CLEAN_DAY = 90;
	
	/**
	 * 清除天数配置项。
	 */
	private String cleanDays;
	
	/**
	 * 各个等级告警清除天数。
	 */
	private int[] cleanDaysByGrade = {DEFAULT_CLEAN_DAY, DEFAULT_CLEAN_DAY, DEFAULT_CLEAN_DAY, DEFAULT_CLEAN_DAY, DEFAULT_CLEAN_DAY};

	public void setAlarmManager(AlarmManager manager) {
		alarmManager = manager;
	}
	
	/**
	 * Entry i of the string sets slot i. Empty or non-positive entries fall back to 90, and a
	 * non-numeric entry makes parseInt throw. For example, "30,,0,7" gives {30,90,90,7}, and slot
	 * 4 keeps its previous value.
	 */
	public void setCleanDays(String cleanDay) {
		this.cleanDays = cleanDay;
		String[] days = cleanDays.split(",");
		for (int i=0; i<days.length; i++) {
			if (days[i] == null || days[i].length() == 0) {
				cleanDaysByGrade[i] = DEFAULT_CLEAN_DAY;
			}
			else {
				int day = Integer.parseInt(days[i]);
				if (day>0)
					cleanDaysByGrade[i] = day;
				else
					cleanDaysByGrade[i] = DEFAULT_CLEAN_DAY;
			}
		}
	}
	
	@Override
	public void run() {
		// One reference time is captured up front, so every grade's deadline is measured from the
		// same instant.
		long current = System.currentTimeMillis();
		for (int i=0; i<cleanDaysByGrade.length; i++) {
			int day = cleanDaysByGrade[i];
			AlarmFilterInfo filter = new AlarmFilterInfo();
			filter.setLength(Integer.MAX_VALUE);
			// The loop index itself is used as the grade value, 0 through 4.
			filter.setGrades(new int[]{i});
			// The day count is widened to long before multiplying. 90 days is 7,776,000,000 ms,
			// which is more than an int can hold.
			long deadLine = current - ((long)day) * 24 * 60 * 60 * 1000;
			filter.setEndTime(deadLine);
			filter.setIncludeFwdAlarm(AlarmFilterInfo.NOT_INCLUDE_FWD_ALARM);
			String dischargeUser = this._getDischargeUser();
			logger.debug(new StringBuilder(">>告警自动清除, [grade] : ").append(i).append(", [cleanDays] : ").append(day).append(", [dischargeUser] : ").append(dischargeUser).append(", [clearMethod] : ").append(clearMethod).toString());
			alarmManager.dischargeAlarm(filter, dischargeUser, clearMethod);
		}
	}

	private String[] dischargeUsers = {"system"};
	
	private String clearMethod = "日常清理过期告警";
	
	/**
	 * A null or empty argument keeps the current user list.
	 */
	public void setCleanUsers(String users) {
		if (users != null && users.length() > 0) {
			this.dischargeUsers = users.split(",");
		}
	}
	
	private String _getDischargeUser() {
		int i = this._random();
		return dischargeUsers[i];
	}
	
	/**
	 * Math.random() is below 1, so the floored result always falls in 0 to length-1.
	 */
	private int _random() {
		if (dischargeUsers.length == 1) {
			return 0;
		}
		return (int)Math.floor(Math.random()*dischargeUsers.length);
	}
	
	/**
	 * Prints 20 random picks from five users to show how the selection is spread.
	 */
	public static void main(String[] args) {
		DailyAlarmCleaner dac = new DailyAlarmCleaner();
		dac.setCleanUsers("operator,root,sysmgr,test,report");
		for (int i=0; i<20; i++) {
			System.out.println(dac._getDischargeUser());
		}
	}

	public String[] getDischargeUsers() {
		return dischargeUsers;
	}

	public String getClearMethod() {
		return this.clearMethod;
	}
	
	public void setClearMethod(String clearMethod) {
		this.clearMethod = clearMethod;
	}

}
