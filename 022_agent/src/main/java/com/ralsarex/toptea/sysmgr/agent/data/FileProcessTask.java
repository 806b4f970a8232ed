/*
 * Moves queued data files from a DataStore to a pool of ProcessThread workers and cleans up after
 * each file. A dispatcher thread started by start() runs doTask, which scans every directory key,
 * skips keys locked in lockedDirMap or with empty queues, picks an idle worker round-robin, locks
 * the key and hands over its queue. Workers report back through the inner handler, which publishes
 * data to topics, moves or deletes the file, and clears the file lock and directory lock. Pool
 * size is kept toward expectThreadSize under the write lock. The handler and totalDealTimeLevel
 * must be set before threads are created, because addThread copies them into each new worker.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.gateway.event.MonitorEventObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description: 操作{@link ProcessThread}的集合，负责从{@link DataStore}获取可推送
 * 处理队列，分配线程处理{@link DataInfo}
 * <p>
 */
public class FileProcessTask
{
	private Log logger = LogFactory.getLog(FileProcessTask.class);
	
	/** 执行线程 */
	private volatile Thread innerTask;
	
	/** 停止标识 */
	private boolean isStopped = false;
	
	/** 数据存储器 */
	private DataStore dataStore;
	
	/** Topic事件中心 */
	private TopicEventCenter topicEventCenter;
	
	/** 数据文件保存目录 */
	private String dataFileHome;
	
	/** 错误文件保存目录 */
	private String errorFileHome;
	
	/** 存放所有文件锁{@link DataStore} */
	private Set<String> fileLockSet;
	
	/** 处理完成数据和处理数据异常数据的监听器 */
	private IDataProcessHandler handler;
	
	/** 已锁定的目录，值为{处理线程名, 锁定时间} */
	private final ConcurrentHashMap<String, Object[]> lockedDirMap = new ConcurrentHashMap<String, Object[]>(64);
	
	/** Agent上下文信息 */
	private AgentManager agentManager;
	
	
	private CountStatistic procCount = CountManager.createCount("proc_count");
	
	private CountStatistic procErrorCount = CountManager.createCount("proc_error_count");
	
	/**
	 * Lock age limit used by checkLockedDir: 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes.
	 */
	public static final long MAX_TIMEOUT = 1000 * 60 * 30;
	
	
	/** 执行任务时间统计 */
	private LevelStatistic totalDealTimeLevel;
	
	
	/**
	 * 构造方法
	 * 
	 * @param dataStore
	 * 	数据存储器
	 * @param topicEventCenter
	 * 	Topic事件中心
	 * @param dataFileHome
	 *  数据文件保存目录
	 * @param errorFileHome
	 *  错误文件保存目录
	 * @param fileLockSet
	 *  文件锁集合
	 * @param agentManager
	 *  Agent上下文信息
	 */
	public FileProcessTask(DataStore dataStore, TopicEventCenter topicEventCenter,
			String dataFileHome, String errorFileHome, Set<String> fileLockSet,
			AgentManager agentManager)
	{
		this.dataStore = dataStore;
		this.topicEventCenter = topicEventCenter;
		this.dataFileHome = dataFileHome;
		this.errorFileHome = errorFileHome;
		this.fileLockSet = fileLockSet;
		this.agentManager = agentManager;
	}
	
	/**
	 * 启动任务执行
	 */
	public synchronized void start()
	{
		if (innerTask != null && innerTask.isAlive())
		{
			logger.warn("任务已启动.");
			return;
		}
		// The handler must exist before checkThreadSize runs, because addThread gives each new
		// worker the handler current at that moment.
		if (handler == null)
		{
			handler = new DataProcessHandler();
		}
		// 创建处理线程
		checkThreadSize();
		
		// Clearing the flag lets a task that was stopped loop again when it is restarted.
		this.isStopped = false;
		
		innerTask = new Thread("FileProcessTask")
		{
			public void run()
			{
				doTask();
			}
		};
		innerTask.start();
	}
	
	/**
	 * 停止任务执行
	 */
	public synchronized void stop()
	{
		if (logger.isWarnEnabled())
		{
			logger.warn("停止线程");
		}
		this.isStopped = true;
		// Interrupting wakes the dispatcher from its 50 ms sleep, and the catch there breaks the
		// loop.
		this.innerTask.interrupt();
		this.innerTask = null;
		
		// 关闭线程
		stopThread();
	}
	
	/**
	 * 线程是否已启动
	 * 
	 * return boolean
	 */
	public boolean isAlive()
	{
		if (innerTask == null)
		{
			return false;
		}
		return innerTask.isAlive();
	}
	
	/**
	 * 获取待处理列表，分配给空闲线程
	 */
	private void doTask()
	{
		while (!this.isStopped)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Begin doTask, map=" + lockedDirMap.keySet().toString());
			}
			
			// 获取所有目录
			Set<String> keys = dataStore.getKeys();
			
			// 遍历存放数据的map
			ProcessThread currentThread = null;
			int count;
			for (Iterator<String> iter = keys.iterator(); iter.hasNext();)
			{
				String dirKey = iter.next();
				
				// A locked key is already owned by a worker, so each directory is handled by at
				// most one thread at a time.
				if (lockedDirMap.containsKey(dirKey))
				{
					continue;
				}
				
				// 返回指定key的ConcurrentLinkedQueue
				ConcurrentLinkedQueue queue = dataStore.getQueue(dirKey);
				int size = queue.size();
				if (size == 0)
				{
					continue;
				}
				
				count = 0;

				// 选择一个空闲的线程
				currentThread = nextThread();
				while(!currentThread.isIdle())
				{
					count++;
					
					// After about one full round of busy probes (currentThreadSize - 1, so 19 with
					// 20 threads), the dispatcher sleeps 20 ms before probing again. An interrupt
					// during this sleep is only printed, so the search goes on.
					if (count >= currentThreadSize - 1)
					{
						count = 0;
						try
						{
							Thread.currentThread().sleep(20);
						}
						catch (InterruptedException ex)
						{
							ex.printStackTrace();
						}
					}
					
					currentThread = nextThread();
				}
				
				// The lock is recorded before the push, so the next pass skips this key. It holds
				// the worker name, which release checks, and the time, which checkLockedDir
				// checks.
				lockedDirMap.put(dirKey, new Object[] { currentThread.getName(),
						System.currentTimeMillis() });
				if (logger.isDebugEnabled())
				{
					logger.debug("线程" + currentThread.getName() + "正在处理目录" + dirKey);
				}
				currentThread.pushAndNotify(dirKey, dataStore.getQueue(dirKey));
			}
			try
			{
				// Pause between full passes over the keys.
				Thread.currentThread().sleep(50);
			}
			catch (InterruptedException ex)
			{
				break;
			}
		}
	}
	
	/**
	 * 获取所有处理线程的状态
	 */
	public ProcessThread.ThreadInfo[] getThreadState()
	{
		// The read lock keeps size() and get() consistent with add and remove, which both run
		// under the write lock.
		this.rlock.lock();
		try
		{
			ProcessThread.ThreadInfo[] state = new ProcessThread.ThreadInfo[threadList.size()];
			for (int i = 0; i < threadList.size(); i++)
			{
				state[i] = threadList.get(i).getThreadInfo();
			}
			return state;
		}
		finally
		{
			this.rlock.unlock();
		}
	}
	
	/**
	 * @param name
	 * @return 启动成功
	 */
	boolean startThread(String name)
	{
		// Restarts the named worker only if it is not alive. A missing name or a running thread
		// returns false.
		for (int i = 0; i < threadList.size(); i++)
		{
			ProcessThread thread = threadList.get(i);
			if (thread.getName().equals(name))
			{
				if (thread.isAlive())
				{
					return false;
				}
				thread.start();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * DataProcessListener默认实现
	 */
	class DataProcessHandler implements IDataProcessHandler
	{
		/**
		 * 处理失败后的回调方法
		 */
		public void onError(DataInfo data, Throwable t)
		{
			logger.error("数据处理错误", t);
			if (logger.isDebugEnabled())
			{
				logger.debug("hostId=" + data.getHostId() + ",topic=" + data.getTopicId()
						+ ",sourceId=" + data.getSourceId() + ",data=" + data.getData());
				logger.debug("===============================");
			}
			
			try
			{
				// Alarm data is neither moved nor counted, but the finally block still clears its
				// file lock.
				if ("agent.alarm".equals(data.getTopicId()))
				{
					return;
				}
				
				// step1.移动错误文件
				String fileUri = dataFileHome + File.separator + data.getHostId()
						+ File.separator + data.getFileName();
				File srcFile = new File(fileUri);
				if (!srcFile.isFile())
				{
					return;
				}
				String eldFileUri = errorFileHome + File.separator + data.getHostId();
				File eldDir = new File(eldFileUri);
				FileUtils.moveFileToDirectory(srcFile, eldDir, true);
				
				// step2.FT-AGENT事件数量更新
				Map infoMap = new HashMap(8);
				infoMap.put("hostId", data.getHostId());
				infoMap.put("sourceId", data.getSourceId());
				infoMap.put("exception", t);
				infoMap.put("fileName", data.getFileName());
				// Reports the failure on the "__monitor_event" topic with host, source, exception
				// and file name, then counts it.
				MonitorEventObject event = new MonitorEventObject(this, 4, infoMap);
				topicEventCenter.publishEvent("__monitor_event", event);
				procErrorCount.increase();
			}
			catch (Exception e)
			{
				logger.error("IDataProcessListener onError()", e);
			}
			finally
			{
				// 消除文件锁，以便于下次重新读取
				fileLockSet.remove(data.getFileName());
				data = null;
			}
			
		}
		
		/**
		 * 处理前回调方法
		 */
		public void beforeProcess(DataInfo data)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("process file=" + data.getFileName());
			}
			procCount.increase();
		}
		
		/**
		 * 处理回调方法
		 */
		public void onProcess(DataInfo data)
		{
			// 推到相应主题队列
			topicEventCenter.publishEvent(data.getTopicId(), new Packet(data.getHostId(), data
					.getSourceId(), data.getData(), data.getThreadName(), data.getProcessTime()),
					false);
		}
		
		/**
		 * 处理后回调方法
		 */
		public void afterProcess(DataInfo data)
		{
			// step1.获取文件
			try
			{
				String fileUri = dataFileHome + File.separator + data.getHostId()
						+ File.separator + data.getFileName();
				File srcFile = new File(fileUri);
				
				// A file that is already gone is only logged, and the finally block still clears
				// its lock.
				if (!srcFile.isFile())
				{
					// 刪除的文件不存在，不处理
					if (logger.isErrorEnabled())
					{
						logger.error("删除的文件不存在:" + srcFile.getAbsolutePath());
					}
					return;
				}
				
				// step2.移动文件到dispatch目录
				if (agentManager.getConfig().isDispatchData())
				{
					String dispPath = agentManager.getConfig().getDispatchDir() + File.separator
							+ data.getHostId();
					try
					{
						FileUtils.moveFileToDirectory(srcFile, new File(dispPath), true);
					}
					catch (IOException ex)
					{
						// ignore if can not move
						logger.warn("", ex);
					}
				}
				else
				{
					FileUtils.deleteQuietly(srcFile);
				}
				
			}
			finally
			{
				// 消除文件锁，以便于下次重新读取
				fileLockSet.remove(data.getFileName());
				data = null;
			}
		}
		
		/**
		 * 线程退出
		 */
		public void threadQuit(String threadName)
		{
			logger.error("线程[" + threadName + "]意外退出");
			startThread(threadName);
		}
		
		/**
		 * 线程作业完成
		 */
		public void release(String threadName, String dirKey)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("释放资源,线程名=" + threadName + ",目录=" + dirKey);
				logger.debug("Map Keys=" + lockedDirMap.keySet().toString());
			}
			if (dirKey == null)
			{
				return;
			}
			Object[] attrs = lockedDirMap.get(dirKey);
			if (attrs != null)
			{
				// Only the owning worker may release the lock. If checkLockedDir expired it and
				// the key was given to another thread, the stale worker's call removes nothing.
				// remove(key, value) also skips the removal if the entry changed since the get.
				if (threadName.equals(attrs[0]))
				{
					lockedDirMap.remove(dirKey, attrs);
				}
			}
		}
	}
	
	public CountStatistic getProcCount()
	{
		return procCount;
	}
	
	public CountStatistic getProcErrorCount()
	{
		return procErrorCount;
	}
	
	/**
	 * 定期检测锁定目录，使用的是锁定时间长于{@link #MAX_TIMEOUT}进行解锁
	 */
	public void checkLockedDir()
	{
		Set<Map.Entry<String, Object[]>> dirs = lockedDirMap.entrySet();
		for (Iterator<Map.Entry<String, Object[]>> iter = dirs.iterator(); iter.hasNext();)
		{
			Map.Entry<String, Object[]> entry = iter.next();
			Object[] attrs = entry.getValue();
			String threadName = (String) attrs[0];
			// Example: with a lock taken at time T and a check at T + 1,800,001, the difference
			// exceeds MAX_TIMEOUT and the entry is removed through the iterator, which this
			// ConcurrentHashMap allows during iteration.
			long lockTime = (Long) attrs[1];
			if (System.currentTimeMillis() - lockTime > MAX_TIMEOUT)
			{
				logger.info("解锁超时目录:" + entry.getKey() + ",线程:" + threadName);
				iter.remove();
			}
		}
	}
	
	/**
	 * 释放所有文件锁
	 */
	public void releaseAllDirLock()
	{
		// Drops every directory lock regardless of which worker owns it.
		lockedDirMap.clear();
	}
	
	/**
	 * 释放指定目录的锁
	 * @param dir
	 */
	public void releaseDirLock(String dir)
	{
		// Unlike release, this ignores the owning thread.
		lockedDirMap.remove(dir);
	}
	
	public LevelStatistic getTotalDealTimeLevel()
	{
		return totalDealTimeLevel;
	}
	
	/**
	 * Only workers created after this call receive the new value, because addThread copies it.
	 */
	public void setTotalDealTimeLevel(LevelStatistic totalDealTimeLevel)
	{
		this.totalDealTimeLevel = totalDealTimeLevel;
	}
	
	
	
	
	
	
	/**
	 * The worker list and the counters below are changed under the write lock by checkThreadSize,
	 * stopThread and nextThread.
	 */
	private final List<ProcessThread> threadList = new LinkedList<ProcessThread>();
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
	private ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
	
	/**
	 * Starts at -1 so the first id is DPThread_0. After Integer.MAX_VALUE it wraps back to 0.
	 */
	private int nextThreadId = -1;

	// 当前处理线程总数
	private int currentThreadSize = 0;
	
	// 期望处理线程总数
	private int expectThreadSize = 20;
	
	// 当前使用线程索引
	private int nextThreadPos = 0;
	
	/**
	 * 最大线程数（理论值）
	 */
	public static final int MAX_THREAD_SIZE = 50;
	
	/**
	 * 最小线程数
	 */
	public static final int MIN_THREAD_SIZE = 1;

	public synchronized String getNextThreadId()
	{
		if (Integer.MAX_VALUE == nextThreadId)
		{
			nextThreadId = 0;
		}
		else
		{
			nextThreadId++;
		}
		return "DPThread_" + nextThreadId;
	}
	
	public void addThread()
	{
		// Its callers in this class, checkThreadSize and nextThread, hold the write lock. It
		// appends to the list and keeps currentThreadSize equal to the list size.
		ProcessThread thread = new ProcessThread(getNextThreadId());
		// 设置处理线程优先级为最高
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.setHandler(handler);
		thread.setTotalDealTimeLevel(totalDealTimeLevel);
		thread.setFileProcessTask(this);
		
		threadList.add(thread);
		currentThreadSize++;
		thread.start();

		logger.debug("[Add Thread] : " + thread.getName());
	}

	/**
	 * 删除线程
	 * @param thread
	 */
	public void removeThread(ProcessThread thread)
	{
		int pos = threadList.indexOf(thread);
		if (pos == -1)
		{
			return;
		}
		
		logger.debug("before [pos] : " + pos + " , [nextThreadPos] : " + nextThreadPos
				+ ", [size] : " + threadList.size());
		
		// Keeps the cursor on the same next worker. Example: list [A,B,C] with cursor 2; removing
		// A moves the cursor to 1, which is still C. Removing C while the cursor is 2 and C is
		// last wraps the cursor to 0.
		if (pos < nextThreadPos)
		{
			nextThreadPos--;
		}
		else if (pos == nextThreadPos && pos == (threadList.size() - 1))
		{
			nextThreadPos = 0;
		}
		
		logger.debug("after [pos] : " + pos + " , [nextThreadPos] : " + nextThreadPos
				+ ", [size] : " + threadList.size());
		
		threadList.remove(thread);
		currentThreadSize--;

		logger.debug("[Remove Thread] : " + thread.getName());
	}
	
	/**
	 * Returns true while the pool is not above the expected size. Otherwise it removes the given
	 * worker from the list and returns false, without stopping the thread itself.
	 */
	public boolean checkThreadSize(ProcessThread thread)
	{
		wlock.lock();
		try
		{
			if (expectThreadSize >= currentThreadSize)
			{
				return true;
			}
			
			logger.debug("[Need Remove " + thread.getName() + "] , [expectThreadSize] : "
					+ expectThreadSize + " , [currentThreadSize] : " + currentThreadSize);
			removeThread(thread);
		}
		finally
		{
			wlock.unlock();
		}
		return false;
	}

	/**
	 * 检查线程池大小，及时调整
	 */
	public void checkThreadSize()
	{
		wlock.lock();
		try
		{
			// The pool grows first. Shrinking then stops only idle workers, so busy ones keep
			// currentThreadSize above the target until a later call.
			while (expectThreadSize > currentThreadSize)
			{
				addThread();
			}
			
			for (int i = 0; i < threadList.size() && expectThreadSize < currentThreadSize; i++)
			{
				ProcessThread thread = threadList.get(i);
				if (thread.isIdle())
				{
					thread.stopThread();
					removeThread(thread);
					// Removal shifts the next worker into index i, so the index is stepped back to
					// check it.
					i--;
				}
			}
		}
		finally
		{
			wlock.unlock();
		}
	}
	
	/**
	 * 停止所有线程
	 */
	public void stopThread()
	{
		wlock.lock();
		try
		{
			// Each worker is only interrupted. The list and counters are left unchanged.
			for (int i = 0; i < threadList.size(); i++)
			{
				ProcessThread thread = threadList.get(i);
				thread.interrupt();
				thread = null;
			}
		}
		finally
		{
			wlock.unlock();
		}
	}
	
	/**
	 * 设置线程池大小
	 * @param size
	 */
	public void setThreadSize(int size)
	{
		setThreadSize(size, false);
	}
	
	/**
	 * 设置线程池大小
	 * @param size
	 */
	public void setThreadSize(int size, boolean force)
	{
		// Sizes outside 1..50 are ignored, so 0 or 51 leave the expected size as it was.
		if (size < MIN_THREAD_SIZE || size > MAX_THREAD_SIZE)
		{
			return;
		}
		
		expectThreadSize = size;
		
		// Without force the new size is only recorded and is applied on the next checkThreadSize
		// call.
		if(force)
		{
			checkThreadSize();
		}
	}

	/**
	 * 获取线程池大小
	 * @return
	 */
	public int getCurrentThreadSize()
	{
		return currentThreadSize;
	}
	
	/**
	 * 获取线程池期望大小
	 * @return
	 */
	public int getExpectThreadSize()
	{
		return expectThreadSize;
	}
	
	/**
	 * 返回下一个线程
	 */
	private ProcessThread nextThread()
	{
		this.wlock.lock();
		try
		{
			// 该方法在doTask()中调用，无需判空
			ProcessThread thread = threadList.get(nextThreadPos);
			nextThreadPos++;
			// The cursor wraps to 0 after the last worker, giving round-robin order.
			if (nextThreadPos >= threadList.size())
			{
				nextThreadPos = 0;
			}
			// A dead thread is replaced when it is picked, so round-robin never returns a thread
			// that is not running.
			if (!thread.isAlive())
			{
				removeThread(thread);
				addThread();
				// addThread appends the replacement, so it sits at the last index.
				thread = threadList.get(threadList.size() - 1);
			}
			return thread;
		}
		finally
		{
			this.wlock.unlock();
		}
	}
	

	
	public static void main(String[] args) throws InterruptedException
	{

	}

}
