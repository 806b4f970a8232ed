/*
 * Counts values into buckets whose upper bounds come from a comma-separated list. A final
 * Long.MAX_VALUE bound is added, so N bounds give N+1 buckets. A value goes in the first bucket
 * whose bound it is below. Counters wrap instead of overflowing, can be reset with a new start
 * time, and are printed one line per bucket. addCount, reset and setLevels synchronize on the
 * instance. main shows the API on sample bounds.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 多级水准统计器，可用于文件的大小分布统计
 * 
 */
public class LevelStatistic {
	private static final Log logger = LogFactory.getLog(LevelStatistic.class);

	/**
	 * SimpleDateFormat is not thread-safe, so toString formats while synchronized on it.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/** id */
	private String id;

	/** 开始时间 */
	private Date beginTime;

	/** 当前计数 */
	private long[] counts;

	/** 水准线数据 */
	private long[] levels;

	/** 数组大小 */
	private int size;

	public LevelStatistic(String id, String levelStr) {
		this.id = id;
		setLevels(levelStr);
	}

	public int getSize() {
		return size;
	}

	/**
	 * 根据value，返回数据层次级别
	 * @param value
	 * @return 返回value所在的层次级别
	 */
	public int getValueLevel(long value) {

		// Bounds are exclusive. With "5,10000,…", the value 2 falls in level 0 and the value 5
		// falls in level 1.
		for (int i = 0; i < levels.length; i++) {

			if (value < levels[i]) {

				return i;
			}
		}

		// Reached only for Long.MAX_VALUE, which is never below the last bound. That level equals
		// counts.length, so addCount logs an error.
		return levels.length;
	}

	/**
	 * 根据value，进行分层级别计数
	 * @param value
	 * @return 当前value所属于的数量
	 */
	public synchronized long addCount(long value) {
		return addCount(getValueLevel(value), 1L);
	}

	/**
	 * 根据计数增量，进行分层级别计数
	 * @param level
	 * @param delta
	 * @return 当前计数
	 */
	public synchronized long addCount(int level, long delta) {

		if (level < 0 || level >= counts.length) {
			logger.error("level越界 , [level] : " + level + " , [size] : "
					+ counts.length);
			return 0;
		}

		// On overflow the counter restarts. For example, with counts at MAX-1 and delta 3, the
		// remaining room is 1, so the count becomes 3-1 = 2.
		if ((Long.MAX_VALUE - counts[level]) < delta) {
			counts[level] = delta - (Long.MAX_VALUE - counts[level]);
		} else {
			counts[level] += delta;
		}

		return counts[level];
	}

	/** 重置计数器 */
	public synchronized void reset() {
		beginTime = new Date();
		// The counts are zeroed but the bounds are kept.
		counts = new long[counts.length];
	}

	public synchronized void setLevels(String levelStr) {
		String[] temp = levelStr.split(",");

		size = temp.length + 1;
		counts = new long[size];
		levels = new long[size];

		for (int i = 0; i < temp.length; i++) {
			levels[i] = Long.parseLong(temp[i]);
		}

		// The added bound catches every value not below any configured bound.
		levels[temp.length] = Long.MAX_VALUE;

		beginTime = new Date();
	}

	/**
	 * 获取当前计数
	 * @param level 计数级别
	 * @return 对应level的计数
	 */
	public long getLevelCount(int level) {
		if (level < 0 || level >= counts.length) {
			logger.error("level越界 , [level] : " + level + " , [size] : "
					+ counts.length);
			return 0;
		}

		return counts[level];
	}

	/**
	 * 获取所有级别的计数
	 * @return 所有级别的计数
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[id] : ").append(id);
		synchronized (sdf) {
			buf.append(", [beginTime ] : ").append(sdf.format(beginTime));
		}

		for (int i = 0; i < counts.length; i++) {
			buf.append("\n[").append(i).append("] < ").append(levels[i]).append(" : ").append(counts[i]);
		}

		return buf.toString();
	}

	// -------------------getter setter----------------------

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public long[] getCounts() {
		return counts;
	}

	public void setCounts(long[] counts) {
		this.counts = counts;
	}

	public long[] getLevels() {
		return levels;
	}

	/**
	 * Only the bounds are replaced. The counts array keeps its old length.
	 */
	public void setLevels(long[] levels) {
		this.levels = levels;
	}

	public static void main(String[] args) throws InterruptedException {

		LevelStatistic ls = new LevelStatistic("test",
				"5,10000,200000000,5000000000");

		System.out.println(ls.getSize());
		System.out.println(ls);

		ls.addCount(2l);
		ls.addCount(3l);

		ls.addCount(5l);

		ls.addCount(19l);
		ls.addCount(20l);

		ls.addCount(200l);

		System.out.println(ls);

		Thread.sleep(5000);

		ls.setLevels("204800,512000,1048576,2097152");

		System.out.println(ls);
	}

}
