package com.ralsarex.toptea.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeExpressionTest {

	@Test
	public void matchesAndRejects() throws Exception {
		// month day hour minute second: every day of March, 8 to 18 o'clock, on the hour
		String workHours = "3 * 8-18 0 0";
		assertTrue(TimeExpressionUtil.isSatisfied("2026-03-05 09:00:00", workHours));
		assertFalse(TimeExpressionUtil.isSatisfied("2026-03-05 19:00:00", workHours));
		assertFalse(TimeExpressionUtil.isSatisfied("2026-04-05 09:00:00", workHours));
		// '&' needs both, '|' either
		assertFalse(TimeExpressionUtil.isSatisfied("2026-03-05 09:00:00", workHours + " & * * * 30 0"));
		assertTrue(TimeExpressionUtil.isSatisfied("2026-03-05 09:30:00", workHours + " | * * * 30 0"));
	}

	@Test
	public void daySpanEndsCountBackFromMonthEnd() throws Exception {
		// the 1st up to the second-to-last day: in April that is the 29th, not the 30th
		String untilSecondLast = "* 1:2L * * *";
		assertTrue(TimeExpressionUtil.isSatisfied("2026-04-29 09:00:00", untilSecondLast));
		assertFalse(TimeExpressionUtil.isSatisfied("2026-04-30 09:00:00", untilSecondLast));
	}
}
