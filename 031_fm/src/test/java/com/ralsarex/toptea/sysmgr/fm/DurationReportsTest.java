package com.ralsarex.toptea.sysmgr.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.durations.AlarmDuration;
import com.ralsarex.toptea.sysmgr.fm.durations.AlarmValidityManager;
import com.ralsarex.toptea.sysmgr.fm.durations.GetAlarmDurationArr;
import com.ralsarex.toptea.sysmgr.fm.durations.NoOwerAlarmManager;
import com.ralsarex.toptea.sysmgr.fm.durations.ReportUtils;
import com.ralsarex.toptea.sysmgr.fm.durations.Top10DurationManager;
import com.ralsarex.toptea.test.WebApp;

/**
 * The alarm reports of 031_fm (no page in the tree calls them) on alarms raised in the running
 * program: two alarms of an object of its own type, one collected in 90 s, one in 30 s that first
 * came yesterday.
 */
public class DurationReportsTest {
	static MoInfo mo;
	static String slow;
	static Timestamp begin = new Timestamp(System.currentTimeMillis() - 3600000);
	static Timestamp end = new Timestamp(System.currentTimeMillis() + 3600000);

	@BeforeClass
	public static void start() {
		AlarmManagerTest.start();
		mo = AlarmManagerTest.mo("fmtest.report", "report host");
		slow = AlarmManagerTest.fm.alert(DurationReminderTest.collected(mo, "r1", 90000));
		String quick = AlarmManagerTest.fm.alert(DurationReminderTest.collected(mo, "r2", 30000));
		WebApp.update("UPDATE TF_TT_ALARM SET ALARM_FIRSTOCCURTIME = ALARM_FIRSTOCCURTIME - 1 WHERE ALARM_ID = ?", quick);
	}

	@Test
	public void validityCountsTheAlarmsOfATypeByAckStatus() {
		AlarmValidityManager validity = new AlarmValidityManager();
		assertArrayEquals(new int[] { 2, 0, 0, 0 }, validity.getValidMap(0, 0, begin, end).get("fmtest.report"));
		assertEquals("fmtest.report", validity.getKeyMap().get("fmtest.report"));
		assertArrayEquals(new int[] { 1, 0, 0, 0 }, validity.getValidMap(0, 1, begin, end).get("fmtest.report fmtest r1"));
	}

	@Test
	public void trendsCountTheAlarmsOfEachDay() {
		assertArrayEquals(new int[] { 1 }, new AlarmValidityManager().getAsynData("TF_TT_ALARM", 1, 1, 0, 0, "fmtest.report").get(0));
		assertArrayEquals(new int[] { 1 }, new NoOwerAlarmManager().getAsynData(1, 1, 0, 0, "fmtest.report", 5).get(0));
	}

	@Test
	public void trendOfTheLastDaysCountsEachDaySinceSysdateLessTheBoundDays() {
		String today = new java.sql.Date(System.currentTimeMillis()).toString();
		String yesterday = new java.sql.Date(System.currentTimeMillis() - 86400000L).toString();
		Map<String, String> days = new AlarmValidityManager().getTimes("TF_TT_ALARM", 7, 0, 0, "fmtest.report");
		assertEquals("{" + yesterday + "=1, " + today + "=1}", days.toString());
	}

	@Test
	public void durationsAreAveragedPerType() {
		ArrayList<AlarmDuration> durations = new GetAlarmDurationArr().getAlarmDurArr(0, mo.getDotPath(), begin, end, ">=", 0, null, null, null, 0);
		assertEquals(1, durations.size());
		assertEquals("fmtest.report", durations.get(0).getObjType());
		assertEquals(60000, durations.get(0).getCollectDur());
	}

	@Test
	public void topAlarmsComeLongestFirst() {
		List<AlarmInfo> top = new Top10DurationManager().getTop10AI(mo.getDotPath(), null, null, 1, 0, begin, end, 1);
		assertEquals(1, top.size());
		assertEquals(slow, top.get(0).getId());
		// durations by kind: 0 collection, 1 transmission, 2 processing, 3 total
		assertEquals(Long.valueOf(90000), top.get(0).getProcessDuration().getTimeMap().get(0));
	}

	@Test
	public void alarmsWithoutResponsiblePersonsAreCountedUntilTheObjectHasOne() {
		NoOwerAlarmManager noOwner = new NoOwerAlarmManager();
		assertArrayEquals(new int[] { 0, 0, 2, 0, 0 }, noOwner.getAlarmTimes(0, 0, begin, end).get("fmtest.report"));
		WebApp.update("INSERT INTO TF_TT_ALARM_RESPONSIBLE (ID, MO_ID, RESPONSIBLE1, ISCHILD) VALUES ('fmtest.report', ?, 'admin', 0)", mo.getId());
		assertFalse(noOwner.getAlarmTimes(0, 0, begin, end).containsKey("fmtest.report"));
	}
}
