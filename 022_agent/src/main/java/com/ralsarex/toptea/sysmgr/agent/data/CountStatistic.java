/*
 * Counts events in a ring of per-minute slots, each holding a minute start time and a count, plus
 * a running total. increase adds to the current slot and stamps it with its minute on first use.
 * nextMinute is called from outside and moves to the next slot once that minute has passed,
 * overwriting the oldest slot. The read methods return the current slot, the previous slot or all
 * filled slots.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CountStatistic
{
	private static final Log logger = LogFactory.getLog(CountStatistic.class);
	
	// 计数器id
	private String id;
	// 计数器名称
	private String name;
	// 计数器保留的数量
	private int size;
	// 采样列表
	private long[][] list;
	// 总计数器
	private long total;
	// 计数器达到Long最大值时已经清零的次数
	private int totalNumClearTimes;
	// 当前计数项的下标
	private int currentIndex = 0;
	
	private Date sampleTime;
	
	final static long ONE_MINUTE = 1000 * 60;
	
	public CountStatistic(String id)
	{
		this(id, id, 10);
	}

	public CountStatistic(String id, int size)
	{
		this(id, id, size);
	}
	
	public CountStatistic(String id, String name, int size)
	{
		this.id = id;
		this.name = name;
		this.size = size;
		// Each row is {minute start in ms, count}; a start of 0 marks an unused slot.
		list = new long[size][2];
		sampleTime = new Date();
	}
	
	/**
	 * 增加计数
	 */
	public synchronized long increase()
	{
		return increase(1);
	}
	
	public synchronized long increase(long delta)
	{
		// Wraps the total instead of overflowing: with total at Long.MAX_VALUE - 3 and delta 5,
		// total becomes 2 and the wrap count goes up by one.
		if ((Long.MAX_VALUE - total) < delta)
		{
			total = delta - (Long.MAX_VALUE - total);
			totalNumClearTimes++;
		}
		else
		{
			total += delta;
		}
		
		long[] item = list[currentIndex];
		long curTime = System.currentTimeMillis();
		if (item[0] == 0)
		{
			// Rounds down to the minute, so 125000 ms becomes 120000.
			item[0] = curTime - (curTime % ONE_MINUTE); 
			item[1] += delta;
		}
		else
		{
			item[1] += delta;
		}
		
		if (logger.isDebugEnabled())
			logger.debug("increase id=" + getId() + ",count=" + item[1]);
		
		return item[1];
	}
	
	/**
	 * 移动计数项，同时会清除最早的一计数。
	 */
	synchronized boolean nextMinute()
	{
		long oldTime = 0;
		oldTime = list[currentIndex][0];
		// An unused current slot is not moved on, and the call still returns true, so the caller
		// logs nothing.
		if (oldTime == 0)
		{
			long curTime = System.currentTimeMillis();
			oldTime = curTime - (curTime % ONE_MINUTE);
			return true;
		}
		
		long newTime = oldTime + ONE_MINUTE;	//下一个分钟的开始时间
		if(logger.isDebugEnabled()){
			logger.debug("["+ id + "],oldTime = "+ oldTime);
			logger.debug("["+ id + "],newTime] = "+ newTime);
			logger.debug("["+ id + "],currentTime] = "+ System.currentTimeMillis());
		}
		// Steps one minute per call, and only after that minute has ended.
		if (newTime > System.currentTimeMillis())
		{
			return false;
		}
		
		if (++currentIndex > (list.length - 1))
		{
			currentIndex = 0;
		}
		
		// The reused slot held the oldest minute, so its count is dropped.
		list[currentIndex][0] = newTime;
		list[currentIndex][1] = 0;
		
		return true;
	}
	
	/**
	 * 清除所有计数
	 */
	public synchronized void reset()
	{
		for (int i=0; i<list.length; i++)
		{
			for (int j=0; j<list[i].length; j++)
			{
				list[i][j] = 0;
			}
		}
		
		currentIndex = 0;

		total = 0;
		totalNumClearTimes = 0;
		
		sampleTime = new Date();
	}
	
	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * 返回正在增长的计数项
	 * 第1个long是日期，第2个long是此日期对应的数据包数。
	 * @return
	 */
	public long[] getCurrent()
	{
		// Returns the live slot array, so later increases show through it.
		return list[currentIndex];
	}
	

	/**
	 * 返回正在增长的计数值
	 * @return
	 */
	public long getCurrentCount()
	{
		return list[currentIndex][1];
	}
	
	/**
	 * 返回最后一计数项
	 * 第1个long是日期，第2个long是此日期对应的数据包数。
	 * @return
	 */
	public long[] getLast()
	{
		int index = currentIndex - 1;
		if (index < 0)
		{
			index = size - 1;
		}
		// With no previous minute recorded, returns a zero count stamped with the minute before
		// now.
		if (list[index][0] == 0)
		{
			// 第一个数据
			long curTime = System.currentTimeMillis();
			long[] ls = new long[2];
			ls[0] = (curTime - (curTime % ONE_MINUTE) - ONE_MINUTE);
			return ls;
		}
		
		return list[index];
	}
	
	/**
	 * 返回最后一计数值
	 * @return
	 */
	public long getLastCount()
	{
		return getLast()[1];
	}

	
	/**
	 * 返回特定时间的计数项
	 * @return
	 */
	public long[] getLast(long time)
	{
		// Matches an exact minute start only; otherwise returns a new zero-count entry for that
		// time.
		for (int i=0; i<list.length; i++)
		{
			if (list[i][0] == time)
				return list[i];
		}
		
		long[] ls = new long[2];
		ls[0] = time;
		return ls;
	}
	
	/**
	 * 返回历史记录的计数项
	 * 第1个long是日期，第2个long是此日期对应的数据包数。
	 * @return
	 */
	public long[][] getHistoryList()
	{
		int index = currentIndex;
		LinkedList<long[]> tempList = new LinkedList<long[]>();
		for (int i=0; i<size; i++)
		{
			// 从已经统计的项里取得
			if (list[index][0] == 0)
				break;
			tempList.addFirst(list[index]);
			index--;
			if (index < 0)
			{
				index = size - 1;
			}			
		}
		long[][] result = new long[tempList.size()][2];
		tempList.toArray(result);
		return result;
	}
	
	
	public long getTotal()
	{
		return total;
	}

	public Date getSampleTime()
	{
		return sampleTime;
	}
}
