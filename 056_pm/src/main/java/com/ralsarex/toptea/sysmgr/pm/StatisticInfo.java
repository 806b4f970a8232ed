package com.ralsarex.toptea.sysmgr.pm;

/**
 * 性能统计信息，包含了上次统计信息，以及全部统计信息。 *
 * 
 */
public class StatisticInfo {

	/**
	 * 性能的统计类型，目前有：周期，小时，天，周，月，季，半年，年
	 */
	private String type;
	/**
	 * 最近一次统计的时间
	 */
	private long lastStatisticTime;
	/**
	 * 最近一次统计的耗时
	 */
	private long lastStatisticTimer;
	/**
	 * 最近一次统计的次数
	 */
	private int lastStatisticCount;
	/**
	 * 统计总耗时
	 */
	private long totalStatisticTimer = 0;
	/**
	 * 总合的统计次数
	 */
	private int totalStatisticCount = 0;
	
	/**
	 * 使用性能统计细粒度类型实例化一个StatisticInfo对象
	 * 
	 * @param type
	 *            性能的统计类型，目前有：周期，小时，天，周，月，季，半年，年<br>
	 *            使用此构造函数实例化的StatisticInfo所有统计信息都是空的
	 */
	public StatisticInfo(String type) {
		// All counters and times stay at zero until addStatisticInfo is called.
		this.type = type;
	}

	/**
	 * 获得性能的统计类型，目前有：周期，小时，天，周，月，季，半年，年
	 * 
	 * @return String 性能的统计类型，目前有：周期，小时，天，周，月，季，半年，年
	 */
	public String getType() {
		return type;
	}

	/**
	 * 获得上次统计的时间
	 * 
	 * @return 上次统计的时间
	 */
	public long getLastStatisticTime() {
		return lastStatisticTime;
	}

	/**
	 * 获得上次统计的耗时
	 * 
	 * @return 上次统计的耗时
	 */
	public long getLastStatisticTimer() {
		return lastStatisticTimer;
	}

	/**
	 * 获得上次统计的次数
	 * 
	 * @return 上次统计的次数
	 */
	public int getLastStatisticCount() {
		return lastStatisticCount;
	}

	/**
	 * 获得上次统计的平均耗时
	 * 
	 * @return 上次统计的平均耗时
	 */
	public long getLastStatisticAvgTimer() {
		if (lastStatisticCount == 0) {
			return 0;
		}
		else {
			// Integer division truncates: a timer of 1000 over 3 counts gives 333. A zero count
			// returns 0 instead of throwing.
			return lastStatisticTimer / lastStatisticCount;
		}
	}

	/**
	 * 获得总合的耗时
	 * 
	 * @return 总合的耗时
	 */
	public long getTotalStatisticTimer() {
		return totalStatisticTimer;
	}

	/**
	 * 获得总合的统计次数
	 * 
	 * @return 总合的统计次数
	 */
	public int getTotalStatisticCount() {
		return totalStatisticCount;
	}

	/**
	 * 获得总合的平均耗时
	 * 
	 * @return 总合的平均耗时
	 */
	public long getTotalStatisticAvgTimer() {
		if (totalStatisticCount == 0) {
			return 0;
		}
		else {
			// Same truncating division as the last average, over the running totals.
			return totalStatisticTimer / totalStatisticCount;
		}
	}

	/**
	 * 设置性能的统计类型，目前有：周期，小时，天，周，月，季，半年，年
	 * 
	 * @param type
	 *            性能的统计类型，目前有：周期，小时，天，周，月，季，半年，年
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 添加统计信息
	 * 
	 * @param lastStatisticTime
	 *            上次将统计的时间
	 * @param lastStatisticTimer
	 *            上次将统计耗时
	 * @param lastStatisticCount
	 *            上次将统计次数
	 */
	public void addStatisticInfo(long lastStatisticTime, long lastStatisticTimer, int lastStatisticCount) {
		// The last values are replaced while the totals accumulate. Adding (t, 500, 2) then (t,
		// 300, 1) leaves last 300/1 and totals 800/3, average 266.
		this.lastStatisticTime = lastStatisticTime;
		this.lastStatisticTimer = lastStatisticTimer;
		this.lastStatisticCount = lastStatisticCount;
		totalStatisticTimer += lastStatisticTimer;
		totalStatisticCount += lastStatisticCount;
	}

}
