package com.ralsarex.toptea.sysmgr.cm;

public interface PerformanceStore {

	/**
	 * 存储值的类型，文本
	 */
	final byte STORE_TYPE_TEXT = 0;

	/**
	 * 存储值的类型，数字
	 */
	final byte STORE_TYPE_NUMBER = 1;

	/**
	 * 存储值的类型，日期
	 */
	final byte STORE_TYPE_DATE = 2;

	/**
	 * 存储值的类型，整数
	 */
	final byte STORE_TYPE_INTEGER = 3;

	/**
	 * 存储值的类型，秒
	 */
	final byte STORE_TYPE_TIMER = 4;

	/**
	 * 存储方式 平均值
	 */
	final byte STORE_MODE_AVERAGE = 0;

	/**
	 * 存储方式 最大值
	 */
	final byte STORE_MODE_MAXIMUM = 1;

	/**
	 * 存储方式 最小值
	 */
	final byte STORE_MODE_MINIMUM = 2;

	/**
	 * 存储方式 累加
	 */
	final byte STORE_MODE_SUM = 3;

	/**
	 * 存储方式 最后值
	 */
	final byte STORE_MODE_LAST = 4;
	
	/**
	 * 存储方式 速率
	 */
	final byte STORE_MODE_SPEED = 5;
	
	/**
	 * 采集方式 空
	 */
	final byte GATHER_MODE_NULL = 0;

	/**
	 * 采集方式 平均值
	 */
	final byte GATHER_MODE_AVERAGE = 1;

	/**
	 * 采集方式 最大值
	 */
	final byte GATHER_MODE_MAXIMUM = 2;

	/**
	 * 采集方式 最小值
	 */
	final byte GATHER_MODE_MINIMUM = 3;

	/**
	 * 采集方式 累加
	 */
	final byte GATHER_MODE_SUM = 4;
	
	/**
	 * Unit indexes into PS_CAPTIONS and PS_RATIO.
	 */
	final int PS_NULL = 0;
	final int PS_PERCENT = 1;//%
	final int PS_WAN = 2;//万
	final int PS_YI = 3;//亿
	final int PS_K = 4;//K
	final int PS_M = 5;//M
	final int PS_G = 6;//G
	final int PS_T = 7;//T
	
	/**
	 * Indexed by the PS_* constants, so this array and PS_RATIO must keep the same order as those
	 * constants.
	 */
	final String[] PS_CAPTIONS = {"", "%", "万","亿", "K", "M", "G", "T"};
	/**
	 * Multiplier for the unit in PS_CAPTIONS at the same index. For example, 2048 * 1/1024 = 2 K
	 * and 0.25 * 100 = 25 %.
	 */
	final double[] PS_RATIO = {1, 100, 0.0001, 0.00000001d, 1d/1024, 1d/1024/1024, 1d/1024/1024/1024, 1d/1024/1024/1024/1024};

	String getName();

	void setName(String name);

	String getCaption();

	/**
	 * 判断此指标是否为统计指标
	 */
	boolean isStatistic();

	int getDecimalDigits();

	boolean isLastZero();

	int getPrecision();

	byte getGatherMode();

	byte getStoreMode();
	
	int getStatisticMode();

	byte getStoreType();

	String getUnit();

	String format(Object value);

	String getFieldName();

	void setFieldName(String fieldName);

	boolean isStore();

	boolean isExtend();
}
