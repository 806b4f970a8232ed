/*
 * Worker thread that handles queued DataInfo items for one directory key at a time. A caller hands
 * it a key and queue through pushAndNotify, and doTask polls the queue, passing each item through
 * the handler's beforeProcess, onProcess and afterProcess while keeping a timing entry in
 * ThreadMap under the thread's name. When the queue is drained, the thread releases its key
 * through the handler, marks itself idle and waits on its own monitor for the next push.
 * setHandler, setFileProcessTask and setTotalDealTimeLevel must be called before start, since run
 * uses all three.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据处理线程类
 */
public class ProcessThread extends Thread
{

	private Log logger = LogFactory.getLog(ProcessThread.class);

	private Object lock;
	
	private volatile boolean isStopped = false;
	
	private AtomicBoolean isIdle = new AtomicBoolean(false);
	
	private IDataProcessHandler listener;
	
	private long createTime = System.currentTimeMillis();
	
	private long startTime;
	
	private long lastWaitTime;
	
	private int dataProcCount;
	
	private String dirKey;
	
	private ConcurrentLinkedQueue queue;
	
	private ThreadInfo info = new ThreadInfo(this);
	
	public ProcessThread(String name)
	{
		super(name);
		// pushAndNotify is synchronized on this and doTask waits on lock, so both use one monitor.
		lock = this;
	}
	
	public void setHandler(IDataProcessHandler listener)
	{
		this.listener = listener;
	}
	
	public void run()
	{
		try
		{
			reset();
			doTask();
			logger.warn("线程" + getName() + "退出!");
		}
		finally
		{
			// On any exit, exceptions included, a key still held is released before the handler
			// hears the thread quit.
			if(dirKey != null && listener != null)
			{
				listener.release(getName(), dirKey);
			}
			
			listener.threadQuit(getName());
		}
	}

	public int getQueueSize()
	{
		return queue != null ? queue.size() : 0;
	}
	
	public String getDirKey()
	{
		return dirKey;
	}

	public boolean isIdle()
	{
		return isIdle.get();
	}
	
	public void stopThread()
	{
		isStopped = true;
		this.interrupt();
	}
	
	/**
	 * Sets key and queue under the monitor, then wakes the waiting thread; idle is cleared first
	 * so the thread reads as busy.
	 */
	public synchronized void pushAndNotify(String key, ConcurrentLinkedQueue queue)
	{
		isIdle.set(false);
		this.dirKey = key;
		this.queue = queue;
		lock.notifyAll();
	}
	
	private void reset()
	{
		dataProcCount = 0;
		isIdle.set(true);
		dirKey = null;
		queue = null;
	}
	
	private LevelStatistic totalDealTimeLevel;
	
	private FileProcessTask fileProcessTask;
	
	private void doTask()
	{
		startTime = System.currentTimeMillis();

		DataInfo data = null;
		// The loop ends on stopThread or when the process task's checkThreadSize rejects this
		// thread.
		while(!isStopped && fileProcessTask.checkThreadSize(this))
		{
			if(queue != null && (data = (DataInfo)queue.poll()) != null)
			{
				try
				{
					dataProcCount++;
					data.setThreadName(this.getName());
					listener.beforeProcess(data);
				    
				    // A type-0 entry stamped with the start time is registered before onProcess
				    // and becomes type 1 afterwards. Started at 1000 and done at 1250, it ends
				    // with len 250 and time 1250, and 250 is added to totalDealTimeLevel.
				    DataInfo info = new DataInfo();
					info.setHostId(data.getHostId());
					info.setFileName(data.getFileName());
					info.setTime(new Date().getTime());
					info.setType(0);
					info.setData(data.getData());
					info.setThreadName(getName());
					ThreadMap.addParDataInfo(getName(), info);
					
					listener.onProcess(data);
					
					info = ThreadMap.getParDataInfo(getName());
					if(info != null){
					    info.setLen(new Date().getTime() - info.getTime());
					    info.setType(1);
					    info.setTime(new Date().getTime());			  
					    ThreadMap.addParDataInfo(getName(), info);
					}
					// 统计处理时间
				    totalDealTimeLevel.addCount(info.getLen());
				    
					listener.afterProcess(data);
					ThreadMap.removeParDataInfo(getName());
				}
				catch(Throwable t)
				{
					// Any Throwable from the handler or timing step goes to onError and the entry
					// is dropped, so the loop moves on to the next item.
					listener.onError(data, t);
					ThreadMap.removeParDataInfo(getName());
				}
			}
			else
			{
				synchronized(lock)
				{
					try
					{
						// Checked inside the monitor that pushAndNotify also holds, so a queue
						// that gained items after the poll is drained instead of waited on.
						if(queue != null && !queue.isEmpty())
						{
							continue;
						}
						lastWaitTime = System.currentTimeMillis();
						if(dirKey != null && listener != null)
						{
							listener.release(getName(), dirKey);
						}
						dirKey = null;
						queue = null;
						isIdle.set(true);

						// No timeout: pushAndNotify wakes it, and stopThread's interrupt ends
						// doTask through the catch.
						wait();
						// The count restarts with each new assignment.
						dataProcCount = 0;
					}
					catch(InterruptedException ex)
					{
						return;
					}
				}
				
			}
		}
	}
	
	ThreadInfo getThreadInfo()
	{
		return info;
	}
	
	/**
	 * Reads the owning thread's fields on every call instead of copying them.
	 */
	public class ThreadInfo
	{
		private ProcessThread t;
		
		public ThreadInfo(ProcessThread t)
		{
			this.t = t;
		}
		
		public int getDataProcCount()
		{
			return t.dataProcCount;
		}
		
		public long getLastWaitTime()
		{
			return t.lastWaitTime;
		}
		
		public String getName()
		{
			return t.getName();
		}
		
		public long getStartTime()
		{
			return t.startTime;
		}
		
		public Thread.State getState()
		{
			return t.getState();
		}
		
		public long getCreateTime()
		{
			return t.createTime;
		}
		
		public int getQueueSize()
		{
			return t.getQueueSize();
		}
		
		public boolean isIdle()
		{
			return t.isIdle();
		}
	}

    /**
     * @return totalDealTimeLevel
     */
    public LevelStatistic getTotalDealTimeLevel()
    {
        return totalDealTimeLevel;
    }

    /**
     * @param totalDealTimeLevel
     *            要设置的 totalDealTimeLevel
     */
    public void setTotalDealTimeLevel(LevelStatistic totalDealTimeLevel)
    {
        this.totalDealTimeLevel = totalDealTimeLevel;
    }

    /**
     * @return fileProcessTask
     */
    public FileProcessTask getFileProcessTask()
    {
        return fileProcessTask;
    }

    /**
     * @param fileProcessTask
     *            要设置的 fileProcessTask
     */
    public void setFileProcessTask(FileProcessTask fileProcessTask)
    {
        this.fileProcessTask = fileProcessTask;
    }
}
