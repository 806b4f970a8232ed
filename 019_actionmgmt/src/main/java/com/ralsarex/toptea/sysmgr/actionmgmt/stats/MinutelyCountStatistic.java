/*
 * Counts events per wall-clock minute in a fixed ring of size slots, each holding a minute-start
 * time and a count. A running total and a count of how often it wrapped are kept as well.
 * increase, reset and nextMinute mutate the state under a ReentrantLock, while the getters read
 * the array directly. getContinuousList rebuilds an evenly spaced minute series by exact-time
 * lookup, filling minutes with no stored slot with zero counts.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.stats;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 提供线程安全的保存分钟数据的实现。对于每次增长，都会递增总数并记录当前分钟值。
 * 数据使用循环列表保存，因此获取其他时间数据时要注意最大分钟数。数据释放原则是
 * 循环列表满时从头放入。<br>
 *
 * 注意：<br>
 * 1.时间使用Long类型（毫秒数）。<br>
 * 2.计数使用Long类型。按每秒增长1000算也需要大约300百万年。<br>
 */
public class MinutelyCountStatistic {
	private String id;
    private String name;
	private int size;
	/**
	 * Each row is {minute start in milliseconds, count}; a start time of 0 marks an unused slot.
	 */
	private long[][] list;
	private long total; // 总数
	/**
	 * Incremented each time total would pass Long.MAX_VALUE and restarts near zero.
	 */
	private int totalValueResetTimes; // total重置次数
	private volatile int currentIndex = 0; // 当前项索引号
	private Date sampleTime;
	private static final long ONE_MINUTE = 60 * 1000l;
	public static final int DEFAULT_LENGTH = 10;
	private Lock lock = new ReentrantLock();
	
	public MinutelyCountStatistic(String id) {
		this(id, id, DEFAULT_LENGTH);
	}
	
	public MinutelyCountStatistic(String id, int size) {
		this(id, id, size);
	}
	
	public MinutelyCountStatistic(String id, String name, int size) {
		this.id = id;
        this.name = name;
		this.size = size;
		list = new long[size][2];
		sampleTime = new Date();
	}
	
	/**
	 * 递增总数1，并记录当前分钟内的计数
	 */
	public long increase() {
		return increase(1l);
	}
	
	/**
	 * 递增总数指定的数量，并记录当前分钟内的计数
	 * 
	 * @param delta 要递增的计数
	 * @return 当前分钟内的计数
	 */
	public long increase(long delta) {
		long curTime;
		lock.lock();
		try {
			// total递增并判断最大值越界
			if (Long.MAX_VALUE - total < delta) {
				// Overflow wraps instead of saturating. For example, with total = MAX-3 and delta
				// = 5, the headroom 3 is less than 5, so total becomes 5-3 = 2 and the reset
				// counter goes up by one.
				total = delta - (Long.MAX_VALUE - total);
				totalValueResetTimes ++;
			} else {
				total += delta;
			}
			long[] item = list[currentIndex];
			// This is the start of the current minute: a time of 125,000 ms gives 120,000.
			long endTime = (curTime = System.currentTimeMillis()) - curTime % ONE_MINUTE;
			if (item[0] <= 0) {
				item[0] = endTime;
				item[1] += delta;
			} else {
				// A new slot is opened only when a later minute arrives. Minutes with no increase
				// get no slot, so adjacent slots need not be consecutive minutes.
				if (endTime - item[0] >= ONE_MINUTE) {
					item = nextMinute();
					item[0] = endTime;
					item[1] = delta;
				} else {
					item[1] += delta;
				}
			}
			return item[1];
		} finally {
			lock.unlock();
		}
	}

	private long[] nextMinute() {
		// Advances circularly: with size 10, index 9 wraps to 0. The slot it lands on is cleared,
		// which discards the oldest minute.
		if (++currentIndex > list.length - 1) {
			currentIndex = 0;
		}
		list[currentIndex][0] = 0;
		list[currentIndex][1] = 0;
		return list[currentIndex];
	}
	
	/**
	 * 重置统计数据。包括清空每项的时间和计数，计数总数
	 */
	public synchronized void reset() {
	    lock.lock();
	    try {
	    for (int i = 0; i < list.length; i ++) {
	        for (int j = 0; j < list[i].length; j ++) {
	            list[i][j] = 0l;
	        }
	    }
	    currentIndex = 0;
	    total = 0;
	    totalValueResetTimes = 0;
	    sampleTime = new Date();
	    } finally {
	        lock.unlock();
	    }
	}
	
	/**
	 * 返回统计分析Id
	 * 
	 * @return 统计分析Id
	 */
	public String getId() {
		return id;
	}
	
    /**
     * 返回统计分析名称
     * 
     * @return 统计分析名称
     */
    public String getName() {
        return name;
    }

	/**
     * 设置统计分析名称
     * 
     * @param name 统计分析名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
	 * 返回当前分钟数据项。根据环形队列特性，分钟正序排列。<br>
	 * 
	 * 注意：<br>
	 * 返回的数组的两个值随时可能发生变化（时间增长后，数组会自动清空），如确实需要保存，请拷贝其值。
	 */
	public long[] getCurrent() {
		return list[currentIndex];
	}
	
	/**
	 * 返回当前分钟计数
	 */
	public long getCurrentCount() {
		return list[currentIndex][1];
	}

	/**
	 * 返回最后一分钟数据项。根据环形队列特性，分钟正序排列。
	 * 如果没有保存最后一分钟的数据项（通常是没有记录），返回的最后一分钟数组中的时间为前分钟和计数为0。<br>
	 * 
	 * 注意：<br>
	 * 返回的数组的两个值随时可能发生变化（时间增长后，数组会自动清空），如确实需要保存，请拷贝其值。
	 */
	public long[] getLast() {
		// Returns the slot before the current one, which is the most recent earlier minute that
		// had counts. If that slot is unused, a new entry dated one minute before the current
		// minute, with count 0, is returned and is not stored.
		int index = currentIndex - 1;
		if (index < 0) {
			index = size - 1;
		}
		if (list[index][0] == 0) {
			long curTime;
			long[] entry = new long[2];
			entry[0] = (curTime = System.currentTimeMillis()) - curTime % ONE_MINUTE - ONE_MINUTE;
			return entry;
		} else {
			return list[index];
		}
	}

	/**
	 * 返回最后一分钟计数
	 */
	public long getLastCount() {
		return getLast()[1];
	}

	/**
	 * 返回第一个符合要求时间的数据项。数据从列表里查询。<br>
	 * 
	 * 注意：<br>
	 * 由于没有加锁，查找的过程中有可能被修改。如果数据项时间找到了，但项数据被清空了，返回的计数为0。
	 * 
	 * @param time 返回指定时间的数据项
	 * @return 指定时间的数据项
	 */
	public long[] getCount(long time) {
		for (int i = 0; i < list.length; i ++) {
			// Matching is by exact minute start, so time must be aligned to a minute boundary. A
			// miss returns a new zero-count entry that is not stored.
			if (list[i][0] == time) {
				return list[i];
			}
		}
		long[] entry = new long[2];
		entry[0] = time;
		return entry;
	}
	
	/**
	 * 返回统计数据连续的列表。默认返回默认长度（10）的数据。<br>
	 * 
	 * 注意:<br>
	 * 为了能获得最新的统计数据，因此返回的列表会加锁，获取数据过程会阻塞其他操作（主要是递增操作）。
	 * 可以使用 {@link #getRealList()}方法先获得数据集，然后再调用本方法，以提高性能。
	 * 
	 * @return 连续的统计数据列表，最后项为当前数据
	 */
	public synchronized long[][] getContinuousList() {
		return getContinuousList(DEFAULT_LENGTH, System.currentTimeMillis());
	}
	
	public synchronized long[][] getContinuousList(long time) {
		return getContinuousList(DEFAULT_LENGTH, time);
	}

	/**
	 * 返回统计数据连续的列表。连续的列表方便返回用于创建图表等<br>
	 * 
	 * 注意:<br>
	 * 为了能获得最新的统计数据，因此返回的列表会加锁，获取数据过程会阻塞其他操作（主要是递增操作）。
	 * 可以使用 {@link #getRealList()}方法先获得数据集，然后再调用本方法，以提高性能。
	 * 
	 * @param length 返回的列表长度
	 * @return 连续的统计数据列表，最后项为当前数据
	 */
	public synchronized long[][] getContinuousList(int length, long endTime) {
		long curTime;
		// Example: length 3 and endTime 185,000 give result[2] for minute 120,000, result[1] for
		// 60,000 and result[0] for 0.
		long time = (curTime = endTime) - curTime % ONE_MINUTE;
		long[][] result = new long[length][2];
		for (int i = result.length - 1; i >= 0; i --) {
			result[i] = getCount(time);
			time -= ONE_MINUTE;
		}
		return result;
	}
	
	/**
	 * 返回数据中真实的数据列表。<br>
	 * 
	 * 注意:<br>
	 * 返回的数据可能小于循环队列长度，遇到未记录时间的数据项即停止。
	 * 
	 * @return 所有的统计数据列表
	 */
	public long[][] getRealList() {
		int index = currentIndex;
		LinkedList<long[]> tempList = new LinkedList<long[]>();
		// Walks backward from the current slot for at most size steps and stops at the first
		// unused slot. Because of addFirst, the result is ordered oldest first.
		for (int i = 0; i < size && list[index][0] != 0; i ++) {
		    tempList.addFirst(list[index]);
		    if (--index < 0) {
		        index = size - 1;
		    }
		}
		long[][] result = new long[tempList.size()][2];
		tempList.toArray(result);
		return result;
	}
	
	/**
	 * 返回总数
	 * 
	 * @return 总数
	 */
	public long getTotal() {
		return total;
	}

	/**
	 * 返回本次统计分析启动时间
	 * 
	 * @return 本次统计分析启动时间
	 */
	public Date getSampleTime() {
		return sampleTime;
	}
}
