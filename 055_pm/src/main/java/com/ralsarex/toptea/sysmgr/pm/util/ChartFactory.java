/*
 * Maps a ChartDefinition type code to a new chart object. Bar, XY area and pie codes get their own
 * classes, and every other code, including unknown ones, falls back to a TimeChart.
 */
package com.ralsarex.toptea.sysmgr.pm.util;

import com.ralsarex.toptea.sysmgr.pm.chart.AbstractChart;
import com.ralsarex.toptea.sysmgr.pm.chart.AreaChart;
import com.ralsarex.toptea.sysmgr.pm.chart.BarChart;
import com.ralsarex.toptea.sysmgr.pm.chart.ChartDefinition;
import com.ralsarex.toptea.sysmgr.pm.chart.PieChart;
import com.ralsarex.toptea.sysmgr.pm.chart.TimeChart;

public class ChartFactory
{

	public static AbstractChart createChart(int type)
	{
		switch (type)
		{
		case ChartDefinition.BARCHART:	return new BarChart();
		case ChartDefinition.XYAREACHART: return new AreaChart();
		case ChartDefinition.PIECHART: return new PieChart();
		default:
		    return new TimeChart();
		}
	}

}
