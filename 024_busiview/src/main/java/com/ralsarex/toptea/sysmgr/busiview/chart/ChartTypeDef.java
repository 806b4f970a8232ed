/*
 * Integer codes 0 to 3 for four chart kinds, inherited unqualified by BaseChart subclasses.
 */
package com.ralsarex.toptea.sysmgr.busiview.chart;

public interface ChartTypeDef {
	// 仪表盘
	public static final int METERCHART = 0;
	// 温度计
	public static final int THERMOMETERCHART = 1;
	// 饼图
	public static final int PIECHART = 2;
	// 柱图
	public static final int BARCHART = 3;

}
