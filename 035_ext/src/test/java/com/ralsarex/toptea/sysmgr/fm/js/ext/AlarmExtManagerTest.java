package com.ralsarex.toptea.sysmgr.fm.js.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.test.WebApp;

public class AlarmExtManagerTest {
	static AlarmExtManager manager;

	static final long DAY = 86400000L;

	@BeforeClass
	public static void start() {
		WebApp.start();
		manager = (AlarmExtManager) WebApp.bean("alarmExtManager");
		long now = System.currentTimeMillis();
		String insert = "insert into TF_TT_ALARM_HIS(ALARM_ID, MO_ID, SOURCE, ALARM_CONTENT, ALARM_ORIGINALGRADE, ALARM_CURRENTGRADE,"
				+ " ALARM_FIRSTOCCURTIME, ALARM_LASTOCCURTIME, CREATOR_TYPE, PATH) values(?, 'mo', 'jsext', ?, ?, ?, ?, ?, 2, ?)";
		WebApp.update(insert, "jsext1", "fan broken", 1, 3, new Timestamp(now - 3 * DAY), new Timestamp(now - 2 * DAY), "7.1");
		WebApp.update(insert, "jsext2", "fan slow", 2, 2, new Timestamp(now - DAY), new Timestamp(now), "7.1.2");
		WebApp.update(insert, "jsext3", "fan broken", 3, 3, new Timestamp(now - DAY), new Timestamp(now), "7.12");
	}

	static AlarmFilterInfo filter(String path) {
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setSource("jsext");
		filter.setPaths(new String[] { path });
		return filter;
	}

	@Test
	public void fetchesHistoryAlarmsUnderAPathPagedAndCounted() {
		AlarmFilterInfo filter = filter("7.1");
		assertEquals(2, manager.getAlarmCountByFilter(filter));
		AlarmInfo[] page = manager.fecthAlarm(filter, 0, 1);
		assertEquals(1, page.length);
		AlarmInfo[] next = manager.fecthAlarm(filter, 1, 1);
		assertEquals(1, next.length);
		assertTrue(!next[0].getId().equals(page[0].getId()));
		assertEquals(2, manager.fecthAlarm(filter, 0, 10).length);
		AlarmInfo alarm = manager.fecthAlarm(filter("7.12"), 0, 10)[0];
		assertEquals("jsext3", alarm.getId());
		assertEquals("7.12", alarm.getPath());
		assertEquals(2, alarm.getCreatorType());
		assertNull(manager.fecthAlarm(filter("8"), 0, 10));
	}

	@Test
	public void filtersByTimeSpanContentAndGradeOperator() {
		AlarmFilterInfo filter = filter("null");
		filter.setStartTime(System.currentTimeMillis() - DAY - 3600000L);
		assertEquals(2, manager.getAlarmCountByFilter(filter));
		filter.setAlarmContent("broken");
		assertEquals(1, manager.getAlarmCountByFilter(filter));
		filter = filter("null");
		filter.setGrade(2);
		filter.setGradeOper("<=");
		filter.setOriginalGrade(true);
		assertEquals(2, manager.getAlarmCountByFilter(filter));
		filter.setGradeOper("1=1 or 1");
		assertEquals(2, manager.getAlarmCountByFilter(filter));
	}
}
