/*
 * Builds alarm statistics reports and writes them out as Excel or PDF files. makeDownLoadFile gets
 * live alarms from getRealTimeAlarm, which queries the current alarm table on each call, and
 * historical alarms from getAlarmDate, which filters the cached historyDataList. It drops alarms
 * the permission checker rejects, then tallies the rest by grade, dispatch state, time bucket,
 * directory node and per-MO frequency into a map keyed 0 to 5 for the exporters. The history cache
 * is loaded once by init and reloaded every ten minutes by the Timer thread, which swaps in a
 * whole new list. The in-memory filters in checker apply the same conditions that getHFStatData
 * writes as SQL.
 */
package com.ralsarex.toptea.sysmgr.fm.ext.impl;

import com.ralsarex.toptea.auc.AuthorizationInfo;
import com.ralsarex.toptea.auc.RoleInfo;
import com.ralsarex.toptea.auc.RoleUpdateUtil;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.ConfigViewModel;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.common.ThreadPool;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmFilter;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmStatExcel;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmStatManager;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmStatPDF;
import com.ralsarex.toptea.sysmgr.fm.ext.AlarmTypeInfo;
import com.ralsarex.toptea.sysmgr.fm.ext.PopedomChecker;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Category;

/**
 * Collaborators arrive through setters and are used without null checks. init needs the thread
 * pool and data source. Report calls need the data source, config manager and popedom checker, so
 * these must be set before any call.
 */
public class AlarmStatManagerImpl implements AlarmStatManager {
	private DataSource                             dataSource;

	/**
	 * The category is taken from AlarmFindManagerImpl, so log lines from this class appear under
	 * that class's name.
	 */
	private Category                               logger     = Category.getInstance(AlarmFindManagerImpl.class);

	private ConfigManager                          configManager;

	private PopedomChecker                         popedomChecker;

	private ThreadPool                             threadPool;

	/**
	 * Shared between request threads, which read it, and the Timer thread, which replaces the
	 * reference in getHistoryAlarm. Readers therefore see either the old or the new list, never a
	 * half-built one. The list itself is not modified in place here: getAlarmDate copies it before
	 * removing entries. The copy holds the same AlarmInfo objects, so setDealResult on a copied
	 * entry changes the cached entry too.
	 */
	private volatile ArrayList<AlarmInfo>          historyDataList = new ArrayList<AlarmInfo>();

	public void setPopedomChecker(PopedomChecker popedomChecker) {
		this.popedomChecker = popedomChecker;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setThreadPool(ThreadPool _threadPool) {
		this.threadPool = _threadPool;
	}

	public void setConfigManager(ConfigManager configManager) {
		this.configManager = configManager;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * The refresh thread is queued first, but it sleeps ten minutes before its first reload. The
	 * synchronous getHistoryAlarm call therefore fills the cache before init returns, and the two
	 * loads do not overlap at startup.
	 */
	public void init() {
		threadPool.addThread(new Timer());
		getHistoryAlarm();
	}

	/**
	 * state 1 means live alarms only, 2 means cached history only, and any other value means both.
	 * timeFre picks the bucket size: null, "null" or "0" gives hours, "1" gives days of the
	 * current month, "2" gives months. timeType picks the optional period series. startTime and
	 * endTime must match the "yyyy-MM-dd HH:mm:ss" pattern for that series to line up. A filePath
	 * ending in ".xls" gives Excel; any other path gives PDF.
	 */
	public void makeDownLoadFile(String filePath, String[] imageNames, AlarmFilter filter, int state, String timeType, String startTime, String endTime, String timeFre) {
		Map<Integer,ArrayList<AlarmTypeInfo>> map = new HashMap<Integer,ArrayList<AlarmTypeInfo>>();
		ArrayList<AlarmInfo> dataList = new ArrayList<AlarmInfo>();
		if (1 == state) {// 此处默认为：实时
			dataList = getRealTimeAlarm(filter);
		} else if (2 == state) {
			dataList = getAlarmDate(filter);
		} else {
			// getRealTimeAlarm returns a fresh list built by checker, so appending the history
			// results to it does not touch the cache.
			dataList = getRealTimeAlarm(filter);
			dataList.addAll(getAlarmDate(filter));
		}
		
		// step 1. 获取当前用户能够看到的告警
		for (int i = 0; i < dataList.size(); i++) {
			// A check result of 0 means the current user may not see the alarm's MO. After a
			// removal, i is stepped back so the element that shifted into slot i is checked next
			// instead of skipped.
			if (popedomChecker.check(dataList.get(i).getMoId()) == 0) {
				dataList.remove(i);
				i--;
			}
		}
		// Slot n counts alarms of grade n, for grades 0 to 4. dealState uses slot 2 for dispatched
		// alarms and slot 1 for undispatched ones.
		int[] gradeCounts = new int[5];
		int[] dealState = new int[3];
		int saveDays = 0;
		int times = 0;
		// Left empty until times is known; it is reallocated with one slot per time bucket before
		// counting starts.
		int[] saveData = new int[times];
		// For the "week" series, holds the day-of-month of each of the seven days from startTime.
		// Alarms are placed by looking up their day in this table.
		int[] tempDates = new int[7];
		Calendar c = Calendar.getInstance();
		String title = "";
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat showSdf = new SimpleDateFormat(
		"yyyy年MM月dd日");
		int monthOrDays = 0;
		int saveMonthOrDays = 0;
		// Reallocated once monthOrDays, the number of items in the period series, has been worked
		// out.
		int[] saveMonOrDay = new int[monthOrDays];

		// 时间频度：小时、本月的天或一年的月。
		if (null == timeFre || "null".equals(timeFre)
				|| "0".equals(timeFre)) {
			// Hourly buckets 0 to 23, matched against the HOUR value computed in SQL.
			times = 24;// 小时。
		} else {
			if ("1".equals(timeFre)) {
				// Finds the length of the current month from the clock, not from endTime. For
				// example, on the 15th of a 31-day month: add one month, set the date to the 1st
				// of the next month, step back one day, and the result is 31. That becomes the
				// number of daily buckets.
				c.setTimeInMillis(new Date().getTime());
				c.add(Calendar.MONTH, 1);// 获得加一的月份
				c.set(Calendar.DATE, 1);// 设置为该月第一天
				c.add(Calendar.DATE, -1);// 本月最后一天
				times = c.get(Calendar.DATE);
			} else if ("2".equals(timeFre)) {
				// Twelve monthly buckets, indexed by Calendar.MONTH, which runs from 0 to 11. Any
				// other timeFre value leaves times at 0, so the time list comes out empty.
				times = 12;// 月
			}

		}
		saveData = new int[times];

		// 计算按年、月、星期统计时的项数。
		if ("week".equals(timeType)
				|| "lastweek".equals(timeType)
				|| "month".equals(timeType)
				|| "lastmonth".equals(timeType)
				|| "year".equals(timeType)) {
			if ("week".equals(timeType)) {
				//星期：本星期从开始时间起每一天是几号
				try {
					// If startTime fails to parse, the error is logged and c keeps its previous
					// value, so tempDates is filled from that value instead.
					c.setTime(sdf.parse(startTime));
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			
				for(int k=0;k<7;k++){
					// A week starting on the 29th of a 31-day month fills the table with 29, 30,
					// 31, 1, 2, 3 and 4, because Calendar rolls over the month end.
					tempDates[k] = c.get(Calendar.DATE);
					c.add(Calendar.DATE, 1);
				}

			}
			// endTime decides how many items the period series has; c is reused for this after the
			// week table is built.
			try {
				//月：当前时间是本月的第几天
				c.setTime(sdf.parse(endTime));
			} catch (Exception e) {
				this.logger.equals(e.getMessage());
			}
			if ("year".equals(timeType)) {
				// Calendar.MONTH is zero-based, so an endTime in May (index 4) yields 5 monthly
				// items, January through May.
				monthOrDays = c.get(Calendar.MONTH) + 1;
			} else if ("month".equals(timeType)) {
				// An endTime on the 18th yields 18 daily items.
				monthOrDays = c.get(Calendar.DATE);
			} else if ("lastmonth".equals(timeType)) {
				//上个月：当前时间是上个月的第几天
				c.add(Calendar.DATE, -1);
				// Stepping back one day from an endTime on the 1st of the next month lands on the
				// last day of the month before, so its length, for example 30, becomes the item
				// count.
				monthOrDays = c.get(Calendar.DATE);
			} else {
				// Both "week" and "lastweek" use seven daily items.
				monthOrDays = 7;
				
			}

		}
		saveMonthOrDays = 0;
		// Each slot i will hold the alarm count for item i of the period series. The array is
		// empty when timeType names no period.
		saveMonOrDay = new int[monthOrDays];
		//统计对应时间的告警数
		for (int i = 0; i < dataList.size(); i++) {
			//告警分级显示
			if (dataList.get(i).getGrade().intValue() == 0) {
				// Grades outside 0 to 4 are not counted in any grade slot. Those alarms still
				// count toward the dispatch totals and the overall total passed to the exporter.
				gradeCounts[0]++;
			} else if (1 == dataList.get(i).getGrade().intValue()) {
				gradeCounts[1]++;
			} else if (2 == dataList.get(i).getGrade().intValue()) {
				gradeCounts[2]++;
			} else if (3 == dataList.get(i).getGrade().intValue()) {
				gradeCounts[3]++;
			} else if (4 == dataList.get(i).getGrade().intValue()) {
				gradeCounts[4]++;
			}
			//告警已派单和未派单的显示
			if (dataList.get(i).getWorkId() != null
					&& !"".equals(dataList.get(i).getWorkId())) {
				// An alarm counts as dispatched when its work id is present and not empty.
				dealState[2]++;
			} else {
				dealState[1]++;
			}

			//以时间频度统计告警数:小时、天、月
			if (null == timeFre || "null".equals(timeFre)
					|| "0".equals(timeFre)) {
				for (int j = 0; j < times; j++) {
					// Equivalent to incrementing saveData[hour] when hour is between 0 and 23; any
					// other hour matches no slot and is not counted.
					if (j == dataList.get(i).getHour()) {
						saveData[j]++;
					}
				}
				// Label suffix for hourly buckets, giving names such as "5:00-6:00".
				title = ":00";
			} else {
				if ("1".equals(timeFre)) {
					for(int j = 0; j < times; j++) {
						c.setTimeInMillis(dataList.get(i).getFirstAlarmTime());
						// Day-of-month d goes into slot d - 1. Only the day is compared, not the
						// month. A day beyond the current month's length has no slot and is not
						// counted.
						saveDays = c.get(Calendar.DATE);//获得月的第几天
						if (j == saveDays - 1) {
							saveData[j]++;
						}
					}
					title = "日";
				} else if ("2".equals(timeFre)) {
					for(int j = 0; j < times; j++) {
						c.setTimeInMillis(dataList.get(i).getFirstAlarmTime());
						// Month index m from 0 to 11 goes into slot m, whatever the year.
						saveDays = c.get(Calendar.MONTH);//获得月
						if (j == saveDays) {
							saveData[j]++;
						}
					}
					title = "月";
				}
			
			}
			// 以时间层面统计告警数:年、月、星期
			if ("week".equals(timeType)
					|| "lastweek".equals(timeType)
					|| "month".equals(timeType)
					|| "lastmonth".equals(timeType)
					|| "year".equals(timeType)) {
				//以年的类型统计
				if ("year".equals(timeType)) {
					for (int j = 0; j < monthOrDays; j++) {
						c
								.setTimeInMillis(dataList.get(i)
										.getFirstAlarmTime());
						// Only months up to endTime's month have slots; an alarm from a later
						// month index matches no j and is not counted.
						saveMonthOrDays = c.get(Calendar.MONTH);
						if (j == saveMonthOrDays) {
							saveMonOrDay[j]++;
						}
					}
					// In year mode the period labels switch to a year-and-month format, one label
					// per month.
					showSdf = new SimpleDateFormat("yyyy年MM月");
				} else if ("month".equals(timeType)
						|| "lastmonth".equals(timeType)) {
					for (int j = 0; j < monthOrDays; j++) {
						c
								.setTimeInMillis(dataList.get(i)
										.getFirstAlarmTime());
						// Day-of-month d goes into slot d - 1 if d is within monthOrDays; the
						// alarm's month is not compared.
						saveMonthOrDays = c.get(Calendar.DATE);
						if (j == saveMonthOrDays - 1) {
							saveMonOrDay[j]++;
						}
					}
				} else if ("week".equals(timeType)) {
					c.setTimeInMillis(dataList.get(i).getFirstAlarmTime());
					// Only the day-of-month is compared with tempDates, so the alarm's month and
					// year play no part in the match.
					saveMonthOrDays = c.get(Calendar.DATE);//告警时间是哪一天
					for(int j=0;j<monthOrDays;j++){
						int m=0;
						//找到对应日期就跳出
						for(m=0;m<tempDates.length;m++){
							if( tempDates[m] == saveMonthOrDays ){
								break;
							}
						}
						//j为本星期的第几天  m为星期序号
						if( j == m ){
							saveMonOrDay[j]++;
						}
					}

				} else if ("lastweek".equals(timeType)) {
					for (int j = 0; j < monthOrDays; j++) {
						c
								.setTimeInMillis(dataList.get(i)
										.getFirstAlarmTime());
						// DAY_OF_WEEK is 1 for Sunday through 7 for Saturday. Subtracting one and
						// turning Sunday's 0 into 7 makes Monday 1 and Sunday 7. A Wednesday (4)
						// becomes 3 and lands in slot 2.
						saveMonthOrDays = c.get(Calendar.DAY_OF_WEEK) - 1;// 日历默认从周日开始。
						if (saveMonthOrDays == 0) {
							saveMonthOrDays = 7;
						}

						if (j == saveMonthOrDays - 1) {
							saveMonOrDay[j]++;
						}
					}
				}

			}
		}

		// 告警分级
		ArrayList<AlarmTypeInfo> gradeList = new ArrayList<AlarmTypeInfo>();
		for (int i = 0; i < gradeCounts.length; i++) {
			AlarmTypeInfo info = new AlarmTypeInfo();
			// Map key 0 holds five entries, one per grade, named "0级" through "4级".
			info.setTypeName(i + "级");
			info.setAlarmCount(gradeCounts[i]);
			gradeList.add(info);
		}
		map.put(0, gradeList);

		// 告警处理状态
		ArrayList<AlarmTypeInfo> dealStateList = new ArrayList<AlarmTypeInfo>();
		// Map key 1 holds three entries in a fixed order: dispatched, undispatched, then the total
		// of both.
		AlarmTypeInfo info1 = new AlarmTypeInfo();
		info1.setTypeName("已派单");
		info1.setAlarmCount(dealState[2]);
		AlarmTypeInfo info2 = new AlarmTypeInfo();
		info2.setTypeName("未派单");
		info2.setAlarmCount(dealState[1]);
		AlarmTypeInfo info3 = new AlarmTypeInfo();
		info3.setTypeName("全部");
		info3.setAlarmCount(dealState[1]+dealState[2]);
		dealStateList.add(info1);
		dealStateList.add(info2);
		dealStateList.add(info3);
		map.put(1, dealStateList);

		// 以告警时间统计
		ArrayList<AlarmTypeInfo> timeList = new ArrayList<AlarmTypeInfo>();

		// 从上一小时开始排列
		if ("day".equals(timeType)) {
			Date dt = new Date();
			// The hour list starts at the previous hour and wraps around. At 14:xx startHour is
			// 13, so the entries run 13 to 23 and then 0 to 12. At 0:xx it is 23, then 0 to 22.
			// This branch reads 24 slots, so it relies on the hourly frequency.
			int startHour = (dt.getHours() + 23) % 24;
			for (int i = startHour; i < 24; i++) {
				AlarmTypeInfo alarmInfo = new AlarmTypeInfo();
				alarmInfo.setTypeName(i + title + "-" + (i + 1) + title);
				alarmInfo.setAlarmCount(saveData[i]);
				timeList.add(alarmInfo);
			}
			// The second loop adds the hours before startHour, so all 24 buckets appear exactly
			// once.
			for (int i = 0; i < startHour; i++) {
				AlarmTypeInfo alarmInfo = new AlarmTypeInfo();
				alarmInfo.setTypeName(i + title + "-" + (i + 1) + title);
				alarmInfo.setAlarmCount(saveData[i]);
				timeList.add(alarmInfo);
			}
		} else {
			for (int i = 0; i < times; i++) {
				AlarmTypeInfo alarmInfo = new AlarmTypeInfo();
				if (null == timeFre || "null".equals(timeFre)
						|| "0".equals(timeFre)) {
					// Hourly labels name a range, such as "3:00-4:00". Daily and monthly labels
					// are one-based, such as "1日" or "12月".
					alarmInfo.setTypeName(i + title + "-" + (i + 1) + title);
				} else {
					alarmInfo.setTypeName((i + 1) + title);
				}

				alarmInfo.setAlarmCount(saveData[i]);
				timeList.add(alarmInfo);
			}
		}
		// Map key 2 holds the time-frequency series, in bucket order or, for "day", rotated to
		// start at the previous hour.
		map.put(2, timeList);

		// 以节点目录统计
		ArrayList<AlarmInfo> dataDirList = getDirectoryStatDate(filter, dataList);
		ArrayList<AlarmTypeInfo> dirList = new ArrayList<AlarmTypeInfo>();
		for (int i = 0; i < dataDirList.size(); i++) {
			AlarmTypeInfo alarmInfo = new AlarmTypeInfo();
			alarmInfo.setTypeName(dataDirList.get(i).getMo());
			alarmInfo.setAlarmCount(dataDirList.get(i).getAlarmCount());
			dirList.add(alarmInfo);
		}
		map.put(3, dirList);

		// 以节点频度统计
		ArrayList<AlarmTypeInfo> hfDataList = getHFStatData(filter, state,
				dataList);

		//视图过滤
		for (int i = 0; i < hfDataList.size(); i++) {
			// Removes MOs the user may not see, stepping i back after each removal. Because the
			// query returns at most 25 rows, fewer may remain after this step.
			if (popedomChecker.check(hfDataList.get(i).getMo_id()) == 0) {
				hfDataList.remove(i);
				i--;
			}
		}
		map.put(4, hfDataList);

		if ("week".equals(timeType)
				|| "lastweek".equals(timeType)
				|| "month".equals(timeType)
				|| "lastmonth".equals(timeType)
				|| "year".equals(timeType)) {
			try {
				// Period labels start at startTime and advance one month (year mode) or one day
				// per item. Label i therefore lines up with saveMonOrDay[i]; for "lastweek" it
				// lines up only when startTime is a Monday, since the slots are Monday-first
				// weekdays.
				c.setTime(sdf.parse(startTime));
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			ArrayList<AlarmTypeInfo> monOrDayList = new ArrayList<AlarmTypeInfo>();
			String typeName = "";
			for (int i = 0; i < monthOrDays; i++) {
				typeName = showSdf.format(c.getTime());
				AlarmTypeInfo info = new AlarmTypeInfo();
				info.setTypeName(typeName);
				info.setAlarmCount(saveMonOrDay[i]);
				if ("year".equals(timeType)) {
					c.add(Calendar.MONTH, 1);
				} else {
					c.add(Calendar.DATE, 1);
				}

				monOrDayList.add(info);
			}
			// Map key 5 exists only for the period time types, and only those are sent to the "2"
			// exporter variants below.
			map.put(5, monOrDayList);

		}

		// Requires a logged-in User in the context. Role names are joined with "、" and no trailing
		// separator, so roles A and B give "A、B".
		String userId = ((User) Context.getContext().getAttribute(Context.USER)).getId();
		AuthorizationInfo[] auths = RoleUpdateUtil.getAuthorizationList(userId);
		RoleInfo roleInfo = null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < auths.length; i++) {
			roleInfo = RoleUpdateUtil.getRoleById(auths[i].getRoleId());
			if( i < auths.length - 1 ){
				sb.append(roleInfo.getName() +"、");
			}else{
				sb.append(roleInfo.getName());
			}
		}
		
		
		AlarmStatExcel xls = new AlarmStatExcel();
		AlarmStatPDF pdf = new AlarmStatPDF();
		// The total passed to the exporters is the alarm count after the permission filter.
		if ("week".equals(timeType)
				|| "lastweek".equals(timeType)
				|| "month".equals(timeType)
				|| "lastmonth".equals(timeType)
				|| "year".equals(timeType)) {
			if (filePath.endsWith(".xls")) {
				xls.exporterExcel2(map, filePath, imageNames, state, timeType,
						startTime, endTime, dataList.size(),userId,sb.toString());
			} else {
				pdf.exporterPDF2(map, filePath, imageNames, state, timeType,
						startTime, endTime, dataList.size(),userId,sb.toString());
			}
		} else {
			if (filePath.endsWith(".xls")) {
				xls.exporterExcel(map, filePath, imageNames, state, timeType,
						startTime, endTime, dataList.size(),userId,sb.toString());
			} else {
				pdf.exporterPDF(map, filePath, imageNames, state, timeType,
						startTime, endTime, dataList.size(),userId,sb.toString());
			}
		}
	}

	// 历史告警，按处理结果过滤时通过工单ID关联处理状态
	public ArrayList<AlarmInfo> getAlarmDate(AlarmFilter filter) {
		// When the deal-result code is neither "0" nor empty and the cache is not empty, each
		// cached alarm's status is looked up before filtering. The pairs come from the history
		// order table, read for the filter's time window.
		Connection con = null;
		ResultSet rset = null;
		PreparedStatement ps = null;
		try {
			//需要对历史库进行查询
			if (!"0".equals(filter.getDealResult())
					&& historyDataList.size() != 0
					&& !"".equals(filter.getDealResult())) {
				// Entries are removed from this copy, so the shared cached list itself keeps all
				// its entries.
				ArrayList<AlarmInfo> tempDataList = new ArrayList<AlarmInfo>(historyDataList);
				StringBuffer sb2 = new StringBuffer();
				sb2.append(" SELECT  WORKID,STATUS  FROM  ALARMHISTOSM7  ");
				sb2.append(" WHERE  ALARM_FIRSTOCCURTIME <= ?  ");
				sb2.append(" AND  ALARM_FIRSTOCCURTIME >= ?  ");
		
				con = dataSource.getConnection();
				ps = con.prepareStatement(sb2.toString());
				// Placeholders are bound in the order they appear in the SQL: end time first for
				// "<=", then start time for ">=".
				ps.setTimestamp(1, new Timestamp(filter.getEndTime()));
				ps.setTimestamp(2, new Timestamp(filter.getStartTime()));
				rset = ps.executeQuery();
				while (rset.next()) {
					String incidentId = rset.getString("WORKID");
					// The scan runs backwards so removals do not shift entries still to be
					// visited. A matched alarm is moved to the end, beyond the current index, so
					// it is not revisited in this pass. Alarms without a work id are dropped on
					// the first row read.
					for (int i = tempDataList.size() - 1; i >= 0; i--) {
						AlarmInfo alarmInfo = tempDataList.get(i);
						if (alarmInfo.getWorkId() != null
								&& !"".equals(alarmInfo.getWorkId())) {
							if (incidentId.equals(alarmInfo.getWorkId())) {
								alarmInfo.setDealResult(rset
										.getString("STATUS"));
								tempDataList.remove(i);
								tempDataList.add(alarmInfo);
							}
						} else {
							tempDataList.remove(i);
						}
					
					}
				}
				
			
				// checkDealResult in checker then keeps only alarms whose stamped status equals
				// the mapped filter code. Alarms never matched to a row have no such status and
				// are rejected.
				return checker(filter, tempDataList);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The failure is logged and rethrown unchecked, which aborts makeDownLoadFile.
			throw new RuntimeException(e);
		} finally {
			// Runs on both the early return and the exception path, so the connection goes back to
			// the pool either way.
			BeanUtil.closeResource(ps, rset, con);
		}
		// Used when no deal result filter applies: the whole cache is filtered.
		return checker(filter, historyDataList);
	}

	/**
	 * 目录统计。
	 */
	public ArrayList<AlarmInfo> getDirectoryStatDate(AlarmFilter filter,
			ArrayList<AlarmInfo> dataList) {
		// Counts the given alarms per directory node, using the user's permitted top-level nodes
		// or the filter's include list.
		System.out.println("---------getDirectoryStatDate---------");
		ArrayList<AlarmInfo> resultList = new ArrayList<AlarmInfo>();

		// getMoIds may leave trailing null slots for children the user may not see; the null check
		// below skips them.
		String[] directoryMoIds = getMoIds();
		if (filter.getIncludeMoIds() != null
				&& filter.getIncludeMoIds().length > 0) {
			directoryMoIds = filter.getIncludeMoIds();
		}

		for (int j = 0; j < directoryMoIds.length; j++) {
			// One result entry is made per non-empty id. Each alarm may count toward several
			// entries if their paths nest.
			if (directoryMoIds[j] != null && !"".equals(directoryMoIds[j])) {
				AlarmInfo info = new AlarmInfo();
				info.setMoId(directoryMoIds[j]);
				String caption = configManager
						.getNamingPathById(directoryMoIds[j]);
				if (caption == null || "".equals(caption)) {
					// A node the config no longer names is shown by its id with a deleted marker.
					caption = directoryMoIds[j] + "(已删除)";
				}

				String path = directoryMoIds[j];
				// The dot path is used for prefix matching; if the MO cannot be found, the raw id
				// stands in as its path.
				if (configManager.findMoById(directoryMoIds[j]) != null) {
					path = configManager.findMoById(directoryMoIds[j])
							.getDotPath();
				}
				info.setMo(caption);
				info.setPath(path);
				resultList.add(info);
			}

		}

		for (int i = 0; i < dataList.size(); i++) {
			// 只统计有MO_ID的告警。
			if (dataList.get(i).getMoId() != null
					&& !"".equals(dataList.get(i).getMoId())) {
				for (int j = 0; j < resultList.size(); j++) {
					// An entry with path "1.4" counts alarms at "1.4" and "1.4.7" but not "1.40",
					// because a descendant must continue with a dot.
					if (dataList.get(i).getPath().equals(
							resultList.get(j).getPath())
							|| dataList.get(i).getPath().startsWith(
									resultList.get(j).getPath() + ".")) {
						resultList.get(j).setAlarmCount(
								resultList.get(j).getAlarmCount() + 1);
					}
				}
			}

		}

		return resultList;
	}

	/**
	 * 从DB中获取HF统计数据，查询汇总其结果。
	 */
	public ArrayList<AlarmTypeInfo> getHFStatData(AlarmFilter filter,
			int state, ArrayList<AlarmInfo> dataList_temp) {
		// Returns up to 25 MOs with their summed alarm counts, largest first. Any failure is
		// logged and yields whatever was collected, usually an empty list, rather than an
		// exception.
		Connection con = null;
		ResultSet rset = null;
		PreparedStatement ps = null;
		ArrayList<AlarmTypeInfo> dataList = new ArrayList<AlarmTypeInfo>();

		String[] includeMoIds = filter.getIncludeMoIds();
		String[] excludeMoIds = filter.getExcludeMoIds();
		
		// Without an include list, the query is limited to MOs that occur in the already-filtered
		// alarms. Repeated MOs add repeated OR terms. If none of the alarms has an MO id, no path
		// clause is added at all.
		if( includeMoIds == null || includeMoIds.length == 0 ){
			ArrayList<String> moIdList = new ArrayList<String>();
			for (int i = 0; i < dataList_temp.size(); i++) {
				AlarmInfo alarmInfo = dataList_temp.get(i);
				if (alarmInfo.getMoId() != null
						&& !"".equals(alarmInfo.getMoId())) {
					moIdList.add(alarmInfo.getMoId());
				}
			}
			includeMoIds = moIdList.toArray(new String[moIdList
					.size()]);
		}
		
		try {
			//SQL注入参数检查
			if (includeMoIds != null && includeMoIds.length > 0) {
				for (int i = 0; i < includeMoIds.length; i++) {
					// Each id is rejected if it is null or contains a quote, semicolon or "--".
					// The thrown exception is caught below and ends the query with an empty
					// result.
					_checkSQLInjection(includeMoIds[i]);
				}
			}

			if (excludeMoIds != null && excludeMoIds.length > 0) {
				for (int i = 0; i < excludeMoIds.length; i++) {
					_checkSQLInjection(excludeMoIds[i]);
				}
			}
			//按状态查询实时、历史或两者一起
			StringBuffer sql = new StringBuffer();
			// state 1 counts the live table and state 2 the history table. Any other value counts
			// both with UNION ALL, and the outer query sums the per-table counts for each MO.
			if (state == 1) {
				sql.append("   SELECT  SUM(CT) AS SS, MO_ID FROM (       ");
				sql.append("   SELECT  COUNT(MO_ID) AS CT, MO_ID         ");
				sql.append("   FROM  TF_TT_ALARM  ");

				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					// The order table is joined only when a deal-result code other than "0" is
					// given; its STATUS and WORK_ID conditions are appended further down.
					sql.append(" ,ALARMTOSM7 T ");
				}
				sql.append("   WHERE  ALARM_FIRSTOCCURTIME <= ?          ");
				sql.append("   AND   ALARM_FIRSTOCCURTIME >= ?            ");

				// A grade of 0 adds no grade condition; otherwise it acts as a minimum grade, just
				// as checkGrade does.
				if (filter.getGrade().intValue() != 0) {
					sql.append("   AND   ALARM_CURRENTGRADE >= ?         ");
				}

				if (filter.getAlarmState().intValue() == 1) {
					sql.append("   AND   WORK_ID IS NOT NULL          ");
				} else if (filter.getAlarmState().intValue() == 2) {
					sql.append("   AND   WORK_ID IS  NULL          ");
				}
				// A positive count is a minimum and a negative count a maximum. The bound value is
				// the absolute value, so -5 gives "ALARM_COUNT <= 5".
				if (filter.getAlarmCount() > 0) {
					sql.append("   AND   ALARM_COUNT >=  ?          ");
				} else if (filter.getAlarmCount() < 0) {
					sql.append("   AND   ALARM_COUNT  <= ?          ");
				}

				if (includeMoIds != null && includeMoIds.length != 0) {
					sql.append("   AND  (             ");
					for (int i = 0; i < includeMoIds.length; i++) {
						String path = includeMoIds[i];
						if (configManager.findMoById(includeMoIds[i]) != null) {
							path = configManager
									.findMoById(includeMoIds[i]).getDotPath();
						}                                                                     
						// The include clause ORs one term per node. Each term matches the node's
						// own path or, through LIKE 'path.%', any path below it.
						sql.append(" ( PATH = '" + path + "' OR");
						sql.append("   PATH LIKE '" + path + ".%' ) ");
						if (i != includeMoIds.length - 1) {
							sql.append(" OR ");
						}
					}
					sql.append("   )  ");
				}

				if (excludeMoIds != null && excludeMoIds.length != 0) {
					sql.append("   AND  (             ");
					for (int i = 0; i < excludeMoIds.length; i++) {
						String path = excludeMoIds[i];
						if (configManager.findMoById(excludeMoIds[i]) != null) {
							path = configManager
									.findMoById(excludeMoIds[i]).getDotPath();
						}
						// The exclude clause ANDs one term per node, so a row must lie outside
						// every excluded subtree.
						sql.append(" ( PATH <> '" + path + "' AND");
						sql.append(" PATH NOT LIKE '" + path + ".%' ) ");
						if (i != excludeMoIds.length - 1) {
							sql.append(" AND ");
						}
					}
					sql.append("   )  ");
				}

				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					sql.append("  AND  T.STATUS = ?  ");
					sql.append("  AND  T.WORK_ID = WORK_ID ");
				}

				sql.append("   GROUP BY MO_ID     ");
				// The inner query counts per MO and the outer query adds those counts, which
				// matters when the UNION ALL branch produces two rows for the same MO.
				sql.append("   )  GROUP                   BY MO_ID       ");
				sql.append("   ORDER BY  SS    DESC      ");

			} else if (state == 2) {
				sql.append("   SELECT  SUM(CT) AS SS, MO_ID FROM (       ");
				sql.append("   SELECT  COUNT(MO_ID) AS CT , MO_ID        ");
				sql.append("   FROM  TF_TT_ALARM_HIS   ");
				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					sql.append(" ,ALARMHISTOSM7 T ");
				}

				sql.append("   WHERE ALARM_FIRSTOCCURTIME <= ?           ");
				sql.append("   AND   ALARM_FIRSTOCCURTIME >=   ?           ");

				if (filter.getGrade().intValue() != 0) {
					sql.append("   AND   ALARM_CURRENTGRADE >= ?         ");
				}
				if (filter.getAlarmState().intValue() == 1) {
					sql.append("   AND   WORK_ID IS NOT NULL          ");
				} else if (filter.getAlarmState().intValue() == 2) {
					sql.append("   AND   WORK_ID IS  NULL          ");
				}
				if (filter.getAlarmCount() > 0) {
					sql.append("   AND   ALARM_COUNT >=  ?          ");
				} else if (filter.getAlarmCount() < 0) {
					sql.append("   AND   ALARM_COUNT  <= ?          ");
				}
				if (includeMoIds != null && includeMoIds.length != 0) {
					sql.append("   AND  (             ");
					for (int i = 0; i < includeMoIds.length; i++) {
						String path = includeMoIds[i];
						if (configManager.findMoById(includeMoIds[i]) != null) {
							path = configManager
									.findMoById(includeMoIds[i]).getDotPath();
						}
						sql.append(" ( PATH = '" + path + "' OR");
						sql.append("   PATH LIKE '" + path + ".%' ) ");
						if (i != includeMoIds.length - 1) {
							sql.append(" OR ");
						}
					}
					sql.append("   )  ");
				}
				if (excludeMoIds != null && excludeMoIds.length != 0) {
					sql.append("   AND  (             ");
					for (int i = 0; i < excludeMoIds.length; i++) {
						String path = excludeMoIds[i];
						if (configManager.findMoById(excludeMoIds[i]) != null) {
							path = configManager
									.findMoById(excludeMoIds[i]).getDotPath();
						}
						sql.append(" ( PATH <> '" + path + "' AND");
						sql.append(" PATH NOT LIKE '" + path + ".%' ) ");
						if (i != excludeMoIds.length - 1) {
							sql.append(" AND ");
						}
					}
					sql.append("   )  ");
				}

				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					sql.append("  AND  T.STATUS = ?  ");
					sql.append("  AND  T.WORK_ID = WORK_ID ");
				}

				sql.append("   GROUP                      BY MO_ID       ");
				sql.append("   )  GROUP                   BY MO_ID       ");
				sql.append("   ORDER BY  SS    DESC      ");
			} else {
				sql.append("   SELECT  SUM(CT) AS SS, MO_ID FROM (       ");
				sql.append("   SELECT  COUNT(MO_ID) AS CT, MO_ID         ");
				sql.append("   FROM  TF_TT_ALARM  ");

				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					sql.append(" ,ALARMTOSM7 T ");
				}
				sql.append("   WHERE  ALARM_FIRSTOCCURTIME <= ?          ");
				sql.append("   AND   ALARM_FIRSTOCCURTIME >=  ?           ");

				if (filter.getGrade().intValue() != 0) {
					sql.append("   AND   ALARM_CURRENTGRADE >= ?         ");
				}

				if (filter.getAlarmState().intValue() == 1) {
					sql.append("   AND   WORK_ID IS NOT NULL          ");
				} else if (filter.getAlarmState().intValue() == 2) {
					sql.append("   AND   WORK_ID IS  NULL          ");
				}
				if (filter.getAlarmCount() > 0) {
					sql.append("   AND   ALARM_COUNT >=  ?          ");
				} else if (filter.getAlarmCount() < 0) {
					sql.append("   AND   ALARM_COUNT  <= ?          ");
				}

				if (includeMoIds != null && includeMoIds.length != 0) {
					sql.append("   AND  (             ");
					for (int i = 0; i < includeMoIds.length; i++) {
						String path = includeMoIds[i];
						if (configManager.findMoById(includeMoIds[i]) != null) {
							path = configManager
									.findMoById(includeMoIds[i]).getDotPath();
						}
						sql.append(" ( PATH = '" + path + "' OR");
						sql.append("   PATH LIKE '" + path + ".%' ) ");
						if (i != includeMoIds.length - 1) {
							sql.append(" OR ");
						}
					}
					sql.append("   )  ");
				}
				if (excludeMoIds != null && excludeMoIds.length != 0) {
					sql.append("   AND  (             ");
					for (int i = 0; i < excludeMoIds.length; i++) {
						String path = excludeMoIds[i];
						if (configManager.findMoById(excludeMoIds[i]) != null) {
							path = configManager
									.findMoById(excludeMoIds[i]).getDotPath();
						}
						sql.append(" ( PATH <> '" + path + "' AND");
						sql.append(" PATH NOT LIKE '" + path + ".%' ) ");
						if (i != excludeMoIds.length - 1) {
							sql.append(" AND ");
						}
					}
					sql.append("   )  ");
				}

				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					sql.append("  AND  T.STATUS = ?  ");
					sql.append("  AND  T.WORK_ID = WORK_ID ");
				}

				sql.append("   GROUP BY MO_ID     ");
				// UNION ALL keeps both tables' rows for the same MO, so the outer SUM adds them
				// rather than collapsing them into one.
				sql.append("   UNION ALL          ");
				sql.append("   SELECT  COUNT(MO_ID) AS CT , MO_ID        ");
				sql.append("   FROM  TF_TT_ALARM_HIS   ");

				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					sql.append(" ,ALARMHISTOSM7 T1 ");
				}

				sql.append("   WHERE ALARM_FIRSTOCCURTIME <= ?           ");
				sql.append("   AND   ALARM_FIRSTOCCURTIME >= ?            ");

				if (filter.getGrade().intValue() != 0) {
					sql.append("   AND   ALARM_CURRENTGRADE >= ?         ");
				}
				if (filter.getAlarmState().intValue() == 1) {
					sql.append("   AND   WORK_ID IS NOT NULL          ");
				} else if (filter.getAlarmState().intValue() == 2) {
					sql.append("   AND   WORK_ID IS  NULL          ");
				}
				if (filter.getAlarmCount() > 0) {
					sql.append("   AND   ALARM_COUNT >=  ?          ");
				} else if (filter.getAlarmCount() < 0) {
					sql.append("   AND   ALARM_COUNT  <= ?          ");
				}

				if (includeMoIds != null && includeMoIds.length != 0) {
					sql.append("   AND  (             ");
					for (int i = 0; i < includeMoIds.length; i++) {
						String path = includeMoIds[i];
						if (configManager.findMoById(includeMoIds[i]) != null) {
							path = configManager
									.findMoById(includeMoIds[i]).getDotPath();
						}
						sql.append(" ( PATH = '" + path + "' OR");
						sql.append(" PATH LIKE '" + path + ".%' ) ");
						if (i != includeMoIds.length - 1) {
							sql.append(" OR ");
						}
					}
					sql.append("   )  ");
				}

				if (excludeMoIds != null && excludeMoIds.length != 0) {
					sql.append("   AND  (             ");
					for (int i = 0; i < excludeMoIds.length; i++) {
						String path = excludeMoIds[i];
						if (configManager.findMoById(excludeMoIds[i]) != null) {
							path = configManager
									.findMoById(excludeMoIds[i]).getDotPath();
						}
						sql.append(" ( PATH <> '" + path + "' AND");
						sql.append(" PATH NOT LIKE '" + path + ".%' ) ");
						if (i != excludeMoIds.length - 1) {
							sql.append(" AND ");
						}
					}
					sql.append("   )  ");
				}

				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					sql.append("  AND  T1.STATUS = ?  ");
					sql.append("  AND  T1.WORK_ID = WORK_ID ");
				}
				sql.append("   GROUP                      BY MO_ID       ");
				sql.append("   )  GROUP                   BY MO_ID       ");
				sql.append("   ORDER BY  SS    DESC      ");
			}

			con = dataSource.getConnection();
			ps = con.prepareStatement(sql.toString());
			System.out.println("------->------"+sql.toString());
			// Values must be bound in the same order as the placeholders were appended: end,
			// start, optional grade, optional count, optional status. For grade 2, count 0 and
			// deal result "3", that is 1 end, 2 start, 3 grade, 4 status. The combined case
			// repeats the sequence for the second SELECT.
			int index = 1;
			if (state == 1 || state == 2) {
				ps.setTimestamp(index++, new Timestamp(filter
						.getEndTime()));
				ps.setTimestamp(index++, new Timestamp(filter
						.getStartTime()));
				if (filter.getGrade().intValue() != 0) {
					ps.setInt(index++, filter.getGrade());
				}
				if (filter.getAlarmCount() != 0) {
					ps.setInt(index++, Math.abs(filter.getAlarmCount()));
				}
				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					ps.setString(index++, mapping(filter.getDealResult()));
				}
			} else {
				ps.setTimestamp(index++, new Timestamp(filter
						.getEndTime()));
				ps.setTimestamp(index++, new Timestamp(filter
						.getStartTime()));
				if (filter.getGrade().intValue() != 0) {
					ps.setInt(index++, filter.getGrade());
				}
				if (filter.getAlarmCount() != 0) {
					ps.setInt(index++, Math.abs(filter.getAlarmCount()));
				}

				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					ps.setString(index++, mapping(filter.getDealResult()));
				}

				ps.setTimestamp(index++, new Timestamp(filter
						.getEndTime()));
				ps.setTimestamp(index++, new Timestamp(filter
						.getStartTime()));
				if (filter.getGrade().intValue() != 0) {
					ps.setInt(index++, filter.getGrade());
				}
				if (filter.getAlarmCount() != 0) {
					ps.setInt(index++, Math.abs(filter.getAlarmCount()));
				}
				if (!"".equals(filter.getDealResult())
						&& filter.getDealResult() != null
						&& !"0".equals(filter.getDealResult())) {
					ps.setString(index++, mapping(filter.getDealResult()));
				}
			}

			rset = ps.executeQuery();
			int i = 0;
			// rset.next() is called before the counter check, so reading stops after 25 rows; the
			// 26th is fetched but never used.
			while (rset.next() && i++ < 25) {
				AlarmTypeInfo alarmTypeInfo = new AlarmTypeInfo();
				String caption = "";
				String id = rset.getString("MO_ID");
				caption = configManager.getNamingPathById(id);
				alarmTypeInfo.setMo_id(id);
				// When the config has no naming path for the MO, the raw id becomes the label.
				if (caption == null) {
					caption = id;
				}
				alarmTypeInfo.setTypeName(caption);
				alarmTypeInfo.setAlarmCount(rset.getInt("SS"));
				dataList.add(alarmTypeInfo);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}
		return dataList;
	}

	// 实时告警

	public ArrayList<AlarmInfo> getRealTimeAlarm(AlarmFilter filter) {
		// Reads every row of the live alarm table. HOUR is the 0 to 23 hour of the first
		// occurrence, computed in SQL. Time and other filters are applied later, in memory, by
		// checker.
		ArrayList<AlarmInfo> dataList = new ArrayList<AlarmInfo>();
		Connection con = null;
		ResultSet rset = null;
		PreparedStatement ps = null;
		
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("  SELECT MO_ID, ALARM_CURRENTGRADE, WORK_ID,  PATH, ");
			sb
					.append("  TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) AS HOUR,  ");
			sb
					.append("  ALARM_FIRSTOCCURTIME,  ALARM_LASTOCCURTIME, ALARM_COUNT   ");
			sb.append("  FROM TF_TT_ALARM  ");
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();

			while (rset.next()) {
				AlarmInfo info = new AlarmInfo();
				info.setMoId(rset.getString("MO_ID"));
				info.setGrade(rset.getInt("ALARM_CURRENTGRADE"));
				info.setWorkId(rset.getString("WORK_ID"));
				info.setHour(rset.getInt("HOUR"));
				long firstTime = rset.getTimestamp("ALARM_FIRSTOCCURTIME")
						.getTime();
				info.setFirstAlarmTime(firstTime);
				long lastTime = rset.getTimestamp("ALARM_LASTOCCURTIME")
						.getTime();
				info.setLastAlarmTime(lastTime);
				info.setAlarmCount(rset.getInt("ALARM_COUNT"));
				info.setPath(rset.getString("PATH"));
				dataList.add(info);
			}

			//需要与离线告警串联起来。
			if ( !"0".equals(filter.getDealResult())
					&& dataList.size() != 0
					&& !"".equals(filter.getDealResult())) {

				StringBuffer sb2 = new StringBuffer();
				sb2.append(" SELECT  WORKID,STATUS  FROM  ALARMHISTOSM7  ");
				sb2.append(" WHERE   ALARM_FIRSTOCCURTIME <= ?  ");
				sb2.append(" AND   ALARM_FIRSTOCCURTIME >= ?  ");

				// The first result set and statement are closed before the variables are reused.
				// This keeps the finally block from losing track of them, because it only closes
				// the last ones assigned.
				rset.close();
				ps.close();
				ps = con.prepareStatement(sb2.toString());
				ps.setTimestamp(1, new Timestamp(filter.getEndTime()));
				ps.setTimestamp(2, new Timestamp(filter.getStartTime()));
				rset = ps.executeQuery();
				while (rset.next()) {
					String incidentId = rset.getString("WORKID");
					// The backwards scan with move-to-end works as in getAlarmDate; here it
					// changes the freshly loaded list, not the cache.
					for (int i = dataList.size() - 1; i >= 0; i--) {
						AlarmInfo alarmInfo = dataList.get(i);
						if (alarmInfo.getWorkId() != null
								&& !"".equals(alarmInfo.getWorkId())) {
							if (incidentId.equals(alarmInfo.getWorkId())) {
								alarmInfo.setDealResult(rset
										.getString("STATUS"));
								dataList.remove(i);
								dataList.add(alarmInfo);
							}
						} else {
							dataList.remove(i);
						}

					}
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			BeanUtil.closeResource(ps, rset, con);
		}

		// The list has already been filtered by deal result; checker now applies the time, grade,
		// count, state and path filters.
		return  checker(filter, dataList);

	}

	/**
	 * Loads history alarms whose first occurrence lies between 380 days ago and now, using the
	 * database clock.
	 */
	private void getHistoryAlarm() {
		int count = 0;
		Connection con = null;
		ResultSet rset = null;
		PreparedStatement ps = null;
		ArrayList<AlarmInfo> newDataList = new ArrayList<AlarmInfo>();
		System.gc();
		try {
			StringBuffer sb = new StringBuffer();
			sb
					.append("  SELECT   MO_ID, ALARM_CURRENTGRADE, WORK_ID, PATH, ");
			sb
					.append("  TO_NUMBER(TO_CHAR(ALARM_FIRSTOCCURTIME,'HH24')) AS HOUR,  ");
			sb
					.append("  ALARM_FIRSTOCCURTIME,  ALARM_LASTOCCURTIME, ALARM_COUNT   ");
			sb.append("  FROM TF_TT_ALARM_HIS  ");
			sb.append("  WHERE ALARM_FIRSTOCCURTIME <= SYSDATE                     ");
			sb.append("  AND   ALARM_FIRSTOCCURTIME >= SYSDATE - 380               ");
			con = dataSource.getConnection();
			ps = con.prepareStatement(sb.toString());
			rset = ps.executeQuery();

			while (rset.next()) {
				count++;
				AlarmInfo info = new AlarmInfo();
				info.setMoId(rset.getString("MO_ID"));
				info.setGrade(rset.getInt("ALARM_CURRENTGRADE"));
				info.setWorkId(rset.getString("WORK_ID"));
				info.setHour(rset.getInt("HOUR"));
				long firstTime = rset.getTimestamp("ALARM_FIRSTOCCURTIME")
						.getTime();
				info.setFirstAlarmTime(firstTime);
				long lastTime = rset.getTimestamp("ALARM_LASTOCCURTIME")
						.getTime();
				info.setLastAlarmTime(lastTime);
				info.setAlarmCount(rset.getInt("ALARM_COUNT"));
				info.setPath(rset.getString("PATH"));
				newDataList.add(info);

			}
			// The new list is published only after every row has been read. If the reload fails,
			// the previous cache stays in place.
			historyDataList = newDataList;

		} catch (Exception e) {
			logger.error(e.getStackTrace());
		} finally {
			// Closes the result set, statement and connection even when the query fails.
			BeanUtil.closeResource(rset, ps, con);
		}

	}

	// 对告警的过滤
	private ArrayList<AlarmInfo> checker(AlarmFilter filter,
			ArrayList<AlarmInfo> checkerList) {
		// Returns a new list of the alarms that pass every filter; the input list is not changed.
		ArrayList<AlarmInfo> dataList = new ArrayList<AlarmInfo>();
		// By default, paths are limited to the MO ids the permission checker returns; a non-empty
		// include list from the filter replaces them.
		String[] moIds = popedomChecker.getMoId();
		if (filter.getIncludeMoIds() != null
				&& filter.getIncludeMoIds().length > 0) {
			moIds = filter.getIncludeMoIds();
		}
		
		for (int i = 0; i < checkerList.size(); i++) {
			// The deal-result check is skipped when the code is "0", empty or null; otherwise an
			// alarm's stamped status must equal the mapped code.
			if (checkTime(filter, checkerList.get(i))
					&& checkGrade(filter, checkerList.get(i))
					&& checkAlarmCount(filter, checkerList.get(i))
					&& checkDealState(filter, checkerList.get(i))
					&& ("0".equals(filter.getDealResult())
							|| "".equals(filter.getDealResult())
							|| filter.getDealResult() == null || checkDealResult(
							filter, checkerList.get(i)))) {
				
				boolean isInclude = checkIncludePath(checkerList.get(i)
						.getMoId(), moIds);
				boolean isExclude = checkExcludePath(checkerList.get(i)
						.getMoId(), filter.getExcludeMoIds());

				// isExclude is true when the alarm lies outside every excluded subtree, so both
				// flags must be true to keep it.
				if (isInclude && isExclude) {
					dataList.add(checkerList.get(i));
				}
			}
		}
		return dataList;

	}

	/**
	 * 判断包含节点
	 */
	private boolean checkIncludePath(String moId, String[] includeMoIds) {
		// A null list accepts every MO. An empty list accepts none, because the loop never sets
		// result.
		boolean result = false;

		if (includeMoIds == null) {
			return true;
		}

		// Both the alarm's MO and each include id are turned into dot paths when the config knows
		// them; otherwise the raw id is compared.
		String fPath = moId;
		if (this.configManager.findMoById(moId) != null) {
			fPath = this.configManager.findMoById(moId).getDotPath();
		}

		for (int k = 0; k < includeMoIds.length; k++) {
			String path = includeMoIds[k];
			if (this.configManager.findMoById(includeMoIds[k]) != null) {
				path = this.configManager.findMoById(includeMoIds[k])
						.getDotPath();
			}
			// A match means the same path or a path below it; "1.2" covers "1.2" and "1.2.9" but
			// not "1.25".
			if (fPath.startsWith(path + ".") || fPath.equals(path)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * 排除节点
	 */
	private boolean checkExcludePath(String moId, String[] excludeMoIds) {
		// Starts as accepted, and a null list keeps it that way; the result turns false only when
		// the MO is at or below an excluded node.
		boolean result = true;

		if (excludeMoIds == null) {
			return result;
		}

		String fPath = moId;
		if (this.configManager.findMoById(moId) != null) {
			fPath = this.configManager.findMoById(moId).getDotPath();
		}
		System.out.println("f---------checkExcludePath----------" + fPath);

		for (int k = 0; k < excludeMoIds.length; k++) {
			String path = excludeMoIds[k];
			if (this.configManager.findMoById(excludeMoIds[k]) != null) {
				path = this.configManager.findMoById(excludeMoIds[k])
						.getDotPath();
			}

			System.out.println("s---------checkExcludePath----------" + path);
			if (fPath.startsWith(path + ".") || fPath.equals(path)) {
				result = false;
				break;
			}
		}
		System.out.println("r---------checkExcludePath----------" + result);
		return result;
	}

	// 时间过滤
	private boolean checkTime(AlarmFilter filter, AlarmInfo info) {

		if (filter == null || info == null) {
			return false;
		}
		// Both ends of the range are inclusive, compared in epoch milliseconds.
		if (info.getFirstAlarmTime() <= filter.getEndTime()
				&& info.getFirstAlarmTime() >= filter.getStartTime()) {
			return true;
		} else {
			return false;
		}

	}

	// 告警等级过滤
	private boolean checkGrade(AlarmFilter filter, AlarmInfo info) {
		if (filter == null || info == null) {
			return false;
		}
		// The filter grade is a minimum. A filter grade of 2 rejects grade 1 and accepts grades 2
		// and above; a filter grade of 0 accepts any grade of 0 or more.
		if (filter.getGrade().intValue() > info.getGrade().intValue()) {
			return false;
		}
		return true;

	}

	// 告警次数过滤
	private boolean checkAlarmCount(AlarmFilter filter, AlarmInfo info) {
		if (filter == null || info == null) {
			return false;
		}
		// 正值为告警次数下限
		if (filter.getAlarmCount() > 0
				&& filter.getAlarmCount() > info.getAlarmCount()) {
			return false;
		}
		// 负值为告警次数上限
		if (filter.getAlarmCount() < 0
				&& -filter.getAlarmCount() < info.getAlarmCount()) {
			return false;
		}
		return true;

	}

	// 告警状态过滤
	private boolean checkDealState(AlarmFilter filter, AlarmInfo info) {
		if (filter == null || info == null) {
			return false;
		}

		// 未派单
		if (filter.getAlarmState().intValue() == 2
				&& info.getWorkId() != null && !"".equals(info.getWorkId())) {
			return false;
		}
		// 已派单
		if (filter.getAlarmState().intValue() == 1
				&& (info.getWorkId() == null || "".equals(info.getWorkId()))) {
			return false;
		}
		return true;

	}

	private boolean checkDealResult(AlarmFilter filter, AlarmInfo info) {
		if (filter == null || info == null) {
			return false;
		}

		// The filter code is turned into a status label by mapping and compared with the STATUS
		// stamped on the alarm. An unknown code maps to the empty string.
		if (!mapping(filter.getDealResult()).equals(info.getDealResult())) {
			return false;
		}
		return true;
	}

	/**
	 * 获取有权限的顶级节点
	 */
	private String[] getMoIds() {
		// Returns an array sized to the root's child count. Permitted ids are packed at the front,
		// and the remaining slots stay null.
		ConfigViewModel mode = configManager.getConfigViewModel();
		ConfigTreeNode root = (ConfigTreeNode) mode.getRoot();
		int childCount = mode.getChildCount(root);
		String[] moIds = new String[childCount];
		String moId = "";
		int index = 0;
		for (int i = 0; i < childCount; i++) {
			ConfigTreeNode childNode = (ConfigTreeNode) mode.getChild(root, i);

			// A child holds either an MO, whose id is used as is, or metadata, whose id is turned
			// into a string.
			if (childNode.getUserObject() instanceof MoInfo) {
				moId = ((MoInfo) childNode.getUserObject()).getId();
			} else {
				moId = ((MetadataInfo) childNode.getUserObject()).getId() + "";
			}

			if (moId != null
					&& popedomChecker.check(moId) != 0) {
				moIds[index++] = moId;
			}
		}
		return moIds;
	}

	/**
	 * Turns the status codes "1" to "7" into the status labels stored in the order tables; any
	 * other input, including null, gives the empty string.
	 */
	public String mapping(String source) {
		String dest = "";
		if ("1".equals(source)) {
			dest = "消失";
		} else if ("2".equals(source)) {
			dest = "误报";
		} else if ("3".equals(source)) {
			dest = "可忽略";
		} else if ("4".equals(source)) {
			dest = "未处理";
		} else if ("5".equals(source)) {
			dest = "不成功";
		} else if ("6".equals(source)) {
			dest = "成功解决";
		} else if ("7".equals(source)) {
			dest = "变通方法解决";
		}
		return dest;
	}

	/**
	 * Runs forever on the thread pool, reloading the history cache every ten minutes. Any
	 * exception, including an interrupt during sleep, is logged and the loop goes on.
	 */
	class Timer implements Runnable {

		public void run() {
			while (true) {
				try {
					// 每10分钟重新加载一次告警历史数据。
					Thread.sleep(10 * 60 * 1000);
					getHistoryAlarm();
				} catch (Exception e) {
					logger.error(e.getStackTrace());
				}
			}
		}
	}
	
	/**
	 * Throws for a null value or one containing a single quote, a semicolon or "--"; any other
	 * string passes unchanged.
	 */
	private void _checkSQLInjection(String value) throws Exception {
		if (value == null || value.indexOf("'") != -1 || value.indexOf(";") != -1
				|| value.indexOf("--") != -1) {
			throw new Exception("SQL注入参数包含非法字符：" + value);
		}
	}
}
