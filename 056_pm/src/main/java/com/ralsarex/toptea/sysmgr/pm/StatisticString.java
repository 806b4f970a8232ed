package com.ralsarex.toptea.sysmgr.pm;

/**
 * 统计的方式，目前有平均，求和，最大，最小。 
 * 
 */
public class StatisticString {

	/**
	 * 构造函数[private]，不需要初始化。
	 */
	private StatisticString() {
	}

	/**
	 * 平均
	 */
	public static final String AVERAGE = "avg";
	/**
	 * 求和
	 */
	public static final String SUM = "sum";
	/**
	 * 最大
	 */
	public static final String MAXIMUM = "max";
	/**
	 * 最小
	 */
	public static final String MINIMUM = "min";
	/**
	 * 所有的统计方式
	 */
	public static final String[] STATISTIC_STRING = { AVERAGE, MAXIMUM, MINIMUM, SUM };

}
