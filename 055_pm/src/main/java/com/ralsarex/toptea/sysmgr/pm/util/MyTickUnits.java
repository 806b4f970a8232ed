package com.ralsarex.toptea.sysmgr.pm.util;

import java.util.TimeZone;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.TickUnitSource;

/**
 * 时间轴的标准刻度单位
 */
public class MyTickUnits
{

	public static TickUnitSource createStandardDateTickUnits(TimeZone zone)
	{
		return DateAxis.createStandardDateTickUnits(zone);
	}
}
