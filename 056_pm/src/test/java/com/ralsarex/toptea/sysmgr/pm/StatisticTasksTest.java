package com.ralsarex.toptea.sysmgr.pm;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.test.WebApp;

/**
 * The hourly, daily and monthly statistics and the partition clean-up on the database stand-in: each
 * task averages the stored values (10 and 20) of its last period, the one after its state row's date.
 */
public class StatisticTasksTest {
	@BeforeClass
	public static void start() {
		PerformanceManagerTest.start();
	}

	/** the type of an object of its own, with "cpu" counted hourly, daily and monthly */
	static MetadataInfo meta(String type) {
		PerformanceManagerTest.createMo(type, 0);
		MetadataInfo meta = PerformanceManagerTest.cm.findMetadataByType(type);
		meta.setStatistic(MetadataInfo.STATISTIC_ALL);
		meta.getPerformance("cpu").setStatistic(true);
		return meta;
	}

	static String mo(MetadataInfo meta) {
		return PerformanceManagerTest.cm.findMoByType(meta.getType())[0].getId();
	}

	/** midnight today, moved by the given field and amount */
	static Timestamp today(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(field, amount);
		return new Timestamp(c.getTimeInMillis());
	}

	static int month(Timestamp t) {
		return t.toLocalDateTime().getMonthValue();
	}

	/** two values, 10 and 20, at the time and a step later, and the state row of the task */
	static void store(MetadataInfo meta, String table, Timestamp t, long step, int type, Timestamp state) {
		// the daily table has no month column
		String month = table.equals("TF_TT_DAILY_PERFORMANCE") ? "" : ",MONTH=" + month(t);
		for (int i = 0; i < 2; i++) {
			WebApp.update("insert into " + table + " set MO_ID=?,TIME=?,VARCHAR_0=?" + month, mo(meta),
					new Timestamp(t.getTime() + i * step), String.valueOf(10 + 10 * i));
		}
		if (state != null) {
			WebApp.update("insert into TF_TT_STATISTIC_STATE values(?,?,?)", type, meta.getType(), state);
		}
	}

	static void assertAverage(MetadataInfo meta, String table, Timestamp time) {
		List<Map<String, Object>> rows = WebApp.query("select TIME,VARCHAR_0 from " + table + " where MO_ID=?", mo(meta));
		assertEquals(1, rows.size());
		assertEquals(time, rows.get(0).get("TIME"));
		assertEquals(15, Double.parseDouble((String) rows.get(0).get("VARCHAR_0")), 0.001);
	}

	@Test
	public void theHourlyStatisticAveragesTheHourAfterItsState() {
		// the task counts up to two hours before the current one
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 3;
		MetadataInfo meta = meta("pmtest.hourly");
		store(meta, "TF_TT_PERFORMANCE", today(Calendar.HOUR_OF_DAY, hour), 60000, 1, today(Calendar.HOUR_OF_DAY, hour - 1));
		((HourlyStatisticTask) WebApp.bean("hourlyStatisticTask")).statistic(meta);
		assertAverage(meta, "TF_TT_HOURLY_PERFORMANCE", today(Calendar.HOUR_OF_DAY, hour));
		assertEquals(today(Calendar.HOUR_OF_DAY, hour), WebApp.query(
				"select STATISTIC_DATE from TF_TT_STATISTIC_STATE where STATISTIC_TYPE=1 and STATISTIC_METADATA='pmtest.hourly'")
				.get(0).get("STATISTIC_DATE"));
	}

	@Test
	public void theDailyStatisticAveragesTheDayAfterItsState() {
		MetadataInfo meta = meta("pmtest.daily");
		store(meta, "TF_TT_HOURLY_PERFORMANCE", today(Calendar.HOUR_OF_DAY, -20), 3600000, 2, today(Calendar.DATE, -2));
		((DailyStatisticTask) WebApp.bean("dailyStatisticTask")).statistic(meta);
		assertAverage(meta, "TF_TT_DAILY_PERFORMANCE", today(Calendar.DATE, -1));
	}

	@Test
	public void aTypeWithoutStateGetsTheDayTheOthersLastGot() {
		// another type's statistic of yesterday is the newest daily row
		WebApp.update("insert into TF_TT_DAILY_PERFORMANCE(MO_ID,TIME) values('pmtest.other',?)", today(Calendar.DATE, -1));
		MetadataInfo meta = meta("pmtest.newdaily");
		store(meta, "TF_TT_HOURLY_PERFORMANCE", today(Calendar.HOUR_OF_DAY, -20), 3600000, 2, null);
		((DailyStatisticTask) WebApp.bean("dailyStatisticTask")).statistic(meta);
		assertAverage(meta, "TF_TT_DAILY_PERFORMANCE", today(Calendar.DATE, -1));
	}

	@Test
	public void theMonthlyStatisticAveragesTheMonthAfterItsState() {
		Timestamp first = today(Calendar.DATE, 1 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		MetadataInfo meta = meta("pmtest.monthly");
		store(meta, "TF_TT_DAILY_PERFORMANCE", new Timestamp(first.getTime() - 5 * 86400000L), 86400000, 3, new Timestamp(first.getTime() - 40 * 86400000L));
		((MonthlyStatisticTask) WebApp.bean("monthlyStatisticTask")).statistic(meta);
		Calendar last = Calendar.getInstance();
		last.setTime(first);
		last.add(Calendar.MONTH, -1);
		assertAverage(meta, "TF_TT_MONTHLY_PERFORMANCE", new Timestamp(last.getTimeInMillis()));
	}

	@Test
	public void theCleanUpEmptiesNextMonthsPartitions() {
		Timestamp next = today(Calendar.MONTH, 1);
		WebApp.update("insert into TF_TT_PERFORMANCE(MO_ID,MONTH) values('pmtest.next',?)", month(next));
		WebApp.update("insert into TF_TT_PERFORMANCE(MO_ID,MONTH) values('pmtest.this',?)", month(next) % 12 + 1);
		WebApp.update("insert into TF_TT_HOURLY_PERFORMANCE(MO_ID,MONTH) values('pmtest.next',?)", month(next));
		WebApp.update("insert into TF_TT_PERF_DAY(MO_ID,DAY) values('pmtest.next',?)",
				today(Calendar.DATE, 1).toLocalDateTime().getDayOfMonth());
		((RemovePerformanceTask) WebApp.bean("removePerformanceTask")).run();
		assertEquals(1, WebApp.query("select MO_ID from TF_TT_PERFORMANCE where MO_ID like 'pmtest.%'").size());
		assertEquals(0, WebApp.query("select MO_ID from TF_TT_HOURLY_PERFORMANCE where MO_ID='pmtest.next'").size());
		assertEquals(0, WebApp.query("select MO_ID from TF_TT_PERF_DAY where MO_ID='pmtest.next'").size());
	}
}
