package com.ralsarex.toptea.ovsd.report;

import static org.junit.Assert.assertArrayEquals;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class CommonDateTest {

	private static long at(String time) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
	}

	@Test
	public void givesTheBoundsOfEachPeriod() throws Exception {
		assertArrayEquals(new long[] { at("2024-03-06 00:00:00"), at("2024-03-06 23:59:59") },
				CommonDate.getTimePeriod("2024-03-06", "day", ""));
		// Wednesday falls in the week from Monday 4th; Sunday 10th in the same week
		assertArrayEquals(new long[] { at("2024-03-04 00:00:00"), at("2024-03-10 23:59:59") },
				CommonDate.getTimePeriod("2024-03-06", "week", ""));
		assertArrayEquals(new long[] { at("2024-03-04 00:00:00"), at("2024-03-10 23:59:59") },
				CommonDate.getTimePeriod("2024-03-10", "week", ""));
		assertArrayEquals(new long[] { at("2024-12-01 00:00:00"), at("2024-12-31 23:59:59") },
				CommonDate.getTimePeriod("2024-12-15", "month", ""));
		assertArrayEquals(new long[] { at("2024-02-27 00:00:00"), at("2024-03-02 23:59:59") },
				CommonDate.getTimePeriod("2024-02-27", "period", "2024-03-02"));
		assertArrayEquals(new long[] { 0, 0 }, CommonDate.getTimePeriod("2024-03-06", "year", ""));
	}
}
