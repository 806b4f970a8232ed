/*
 * Wraps a directory with a lock flag and the times of creation, last lock and last processing, so
 * that workers can claim a directory one at a time. Equality follows the absolute path, while
 * ordering follows the directory name alone.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 目录信息 
 * 
 *
 */
public class DirInfo implements Comparable
{
	private  File dir;
	private final long createTime = System.currentTimeMillis();
	
	private long lastLockTime;	//最新一次被锁的时间
	
	private long lastProcTime; //最新一次被处理的时间
	
	private AtomicBoolean locked = new AtomicBoolean(false);

	/**
	 * 构造函数
	 * @param dir	目录
	 */
	public DirInfo(File dir)
	{		
		this.dir = dir;		
	}
	/**
	 * 创建时间
	 * @return
	 */
	public long getCreateTime()
	{
		return createTime;
	}

	/**
	 * 目录
	 * @return
	 */
	public File getDir()
	{
		return dir;
	}

	/**
	 * 是否被锁
	 * @return
	 */
	public boolean isLocked()
	{
		return locked.get();
	}
	

	/**
	 * 被锁
	 * @return 锁成功返回true;锁不成功返回false
	 */
	public boolean lock()
	{
		// Only the caller that flips the flag from false to true succeeds, and only that caller
		// updates the lock time.
		boolean result = locked.compareAndSet(false, true);
		if(result){
			lastLockTime = System.currentTimeMillis();
		}
		return result;
	}
	
	public boolean unlock()
	{
		// Returns false if the directory was not locked.
		return locked.compareAndSet(true, false);
	}
	
	
	/**
	 * 最新一次被锁的时间
	 * @return
	 */
	public long getLastLockTime()
	{
		return lastLockTime;
	}

	public void setLastLockTime(long lastLockTime)
	{
		this.lastLockTime = lastLockTime;
	}
	/**
	 * 最新一次被处理的时间
	 * @return
	 */
	public long getLastProcTime()
	{
		return lastProcTime;
	}

	/**
	 * 设置最新一次被处理的时间
	 * @param lastProcTime
	 */
	public void setLastProcTime(long lastProcTime)
	{
		this.lastProcTime = lastProcTime;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == null || !(o instanceof DirInfo))
			return false;
		else 
			return dir.getAbsolutePath().equals(((DirInfo)o).getDir().getAbsolutePath());
	}
	
	public int compareTo(Object o)
	{
		if(o instanceof DirInfo){
			DirInfo d = (DirInfo)o;
			// Two directories with the same name under different parents compare as 0 even though
			// equals says they differ; an argument that is not a DirInfo also gives 0.
			return dir.getName().compareTo(d.getDir().getName());
		}else{
			return 0;
		}
	}
	
	public String toString()
	{
		return dir.getPath();
	}

}
