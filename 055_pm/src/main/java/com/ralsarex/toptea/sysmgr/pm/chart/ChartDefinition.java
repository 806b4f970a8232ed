/*
 * Integer chart-kind codes, the values an AbstractChart keeps in its type field.
 */
package com.ralsarex.toptea.sysmgr.pm.chart;

public interface ChartDefinition {
	public static final int TIMESERIES = 0;

	public static final int BARCHART = 1;

	public static final int XYAREACHART = 2;

	public static final int PIECHART = 6;

}
