/*
 * Reads data files from a set of watched directories and hands each parsed record to a DataStore,
 * keyed by host. Directory events from IFileChangedListener keep dirMap and the round-robin
 * cacheList in step. A coordinator thread started by start() takes each directory in turn and, if
 * its lock() succeeds, gives it to an idle DirThread, which runs analyzeDir and then marks itself
 * idle again. The coordinator waits while the store holds more than queueThreshold items. The
 * shared fileLockSet stops two threads from taking the same file name, and the thread pool can be
 * grown or shrunk at run time.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 文件读取任务
 * 将目录分发给读取线程进行读取，线程数可配
 *
 */
@SuppressWarnings("unchecked")
public class FileReadTask implements IFileChangedListener {

	private Log logger = LogFactory.getLog(FileReadTask.class);
	
	/**
	 * Since this is the object itself, the synchronized methods and the synchronized(lock) blocks
	 * share one monitor.
	 */
	private Object lock = this;

	/** <DirList>, 线性结构保存目录 */
	private Map<String, DirInfo> dirMap = new HashMap<String, DirInfo>();

	/**
	 * Directories are taken from the head and put back at the tail, so they are visited in a
	 * repeating cycle.
	 */
	private LinkedList<DirInfo> cacheList = new LinkedList<DirInfo>();

	/**
	 * A DirThread whose getDir() is null counts as idle. The array is replaced, never resized,
	 * when threads are added or removed.
	 */
	private DirThread[] dts;

	private volatile Thread innerTask;
	
	/** 当前任务是否停止运行 */
	private boolean isStopped = false;
	
	private CountStatistic readCount = CountManager
			.createCount("read_count");
	
	private CountStatistic deleteCount = CountManager
			.createCount("delete_count");
	
	private AgentManager agentManager;
	
	/** 数据临时存储类 */
	private DataStore dataStore;

	/**
	 * Holds the names of files being handled. Checks and additions are made while synchronized on
	 * the set itself.
	 */
	private Set<String> fileLockSet;
	
	/** 线程等待阀值 */
	public static final int DEFAULT_QUEUE_THRESHOLD = 5000;
	
	/** file数量 */
	public static final int DEFAULT_READ_FILE_COUNT = 500;
	
	/** 默认单个文件的最大大小 10M */
	public static final long DEFAULT_FILE_MAX_SIZE = 10 * 1024 * 1024L;
	
	private int queueThreshold = DEFAULT_QUEUE_THRESHOLD;
	
	private int maxReadFileCount = DEFAULT_READ_FILE_COUNT;
	
	private LevelStatistic dataSizeLevel;
	
	/**
	 * @param dataStore
	 * @param fileLockSet
	 * @param readThreadSize
	 * 			控制线程数
	 * @param queueThreshold
	 * 			储存队列阀值
	 * @param maxReadFileCount
	 * 			一次最大读文件数量
	 */
	public FileReadTask(DataStore dataStore, Set<String> fileLockSet,
			int readThreadSize, int queueThreshold, int maxReadFileCount) {
		this.dataStore = dataStore;
		this.fileLockSet = fileLockSet;
		this.queueThreshold = queueThreshold;
		this.maxReadFileCount = maxReadFileCount;
		// 创建读取线程
		dts = new DirThread[readThreadSize];
		for (int i = 0; i < dts.length; i++) {
			this.dts[i] = new DirThread("ReadFileThead_" + i);
			dts[i].start();
		}
	}

	public boolean accept(File dir) {
		if (dir.getName().equals("bak"))
			return false;
		else
			return true;
	}

	public void onAdd(File dir) {
		// Map.put returns the entry it replaced. For a new path d is null, so synchronizedList
		// rebuilds the list from all map values. For a known path the replaced DirInfo is
		// appended.
		DirInfo d = dirMap.put(dir.getAbsolutePath(), new DirInfo(dir));
		synchronizedList(d);
	}

	public void onInit(File dir) {
		onAdd(dir);
	}

	public void onModify(File dir) {
	}

	public void onRemove(File dir) {
		dirMap.remove(dir.getAbsolutePath());
		// Passing null makes the list be rebuilt from dirMap, which drops the removed directory.
		synchronizedList(null);
	}

	/**
	 * Returns the first idle reader thread, or null if all are busy.
	 */
	public DirThread getDirThread() {
		for (int i = 0; i < dts.length; i++) {
			if (dts[i] != null && dts[i].getDir() == null) {
				return dts[i];
			}
		}
		return null;
	}

	public synchronized void start(){
		// Calling start() a second time while the thread is running has no effect.
		if (this.innerTask != null && this.innerTask.isAlive()){
			logger.warn("任务已启动.");
			return;
		}
		
		isStopped = false;
		this.innerTask = new Thread("FileReadThread"){
			public void run() {
				FileReadTask.this.doTask();
			}
		};
		
		this.innerTask.setPriority(Thread.NORM_PRIORITY + 4);
		this.innerTask.start();
	}

	public synchronized void stop(){
		isStopped = true;
		// innerTask is cleared, so isAlive() reports false from now on.
		this.innerTask.interrupt();
		this.innerTask = null;
	}
	
	public boolean isAlive(){
		if (this.innerTask == null){
			return false;
		}
		return this.innerTask.isAlive();
	}
	
	public CountStatistic getReadCount() {
		return readCount;
	}

	public CountStatistic getDeleteCount() {
		return deleteCount;
	}
	
	private void doTask() {
		
		int count = 0;
		
		synchronized (lock) {
			Collections.sort(cacheList);
		}
		
		while (!isStopped) {
			
			// Back-pressure: with a threshold of 5000, reading pauses in 500 ms steps until the
			// store holds 5000 items or fewer. An interrupt ends the wait early.
			while (dataStore.getSize() > this.queueThreshold) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}
			}
			
			// A directory is taken from the queue only when a reader thread is free, so no
			// directory waits with no thread to run it.
			DirThread dtd = getDirThread();
			if (dtd ==null){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			DirInfo d = null;
			// The loop stops only when a directory arrives or stop() has set isStopped.
			while ((d = pollDir()) == null) {
				if (isStopped) {
					return;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					logger.warn("", e1);
				}
			}
			
			try {
				int size;
				// A directory still held by a reader is skipped and put back at the tail.
				if (d.isLocked()) {
					size = requeue(d);
				} else {
					if (d.lock()) {
						// 0.0.0.0目录在当前线程直接分析
						if ("0.0.0.0".equals(d.getDir().getName())) {
							// This runs on the coordinator thread with no DirThread. analyzeDir
							// unlocks the directory in its finally block.
							analyzeDir(d, null);
						} else {
							dtd.putDir(d);
						}
					}
					// A directory is put back at the tail whether or not it was dispatched, so it
					// is checked again on the next cycle.
					size = requeue(d);
				}		
				
				count++;
				
				// count tracks steps since the last pause. With 3 directories, requeue returns 3,
				// so the fourth step gives 4 > 3: the loop sleeps 500 ms and resets. That is about
				// one pause per full cycle.
				if (count > size) {
					try {
						Thread.sleep(500);
						count = 0;
					} catch (InterruptedException e) {
						return;
					}
				}
			} catch (Exception e) {
				logger.error("", e);
			}
		}
	}

	private DirInfo pollDir() {
		synchronized (lock) {
			// Returns null when the list is empty.
			return cacheList.poll();
		}
	}

	private int requeue(DirInfo d) {
		synchronized (lock) {
			cacheList.addLast(d);
			return cacheList.size();
		}
	}

	/**
	 * 使目录痒线性结构
	 */
	private void synchronizedList(DirInfo dir) {
		synchronized (lock) {
			if (dir == null) {
				//removed
				cacheList = new LinkedList<DirInfo>(dirMap.values());
			} else {
				//added
				cacheList.addLast(dir);
			}
			//校验map、list，避免并发问题有漏掉
			if (dirMap.size() != cacheList.size()) {
				// If the map and list sizes differ, for example after the same directory was
				// appended twice, the list is rebuilt from the map.
				cacheList = new LinkedList<DirInfo>(dirMap.values());
			}
		}
	}

	/**
	 * dirth is null when the coordinator analyzes the directory itself. Files are taken in name
	 * order, at most maxReadFileCount per call. Each file is deleted, skipped, or parsed into a
	 * DataInfo and offered to the store.
	 */
	private void analyzeDir(DirInfo dirInfo, DirThread dirth) {
		File dir = dirInfo.getDir();
		
		boolean isManaged = true;
		
		try {
			
			//检查目录，是否被管理，如不被管理，则直接删除所有文件
			String dirName = dir.getName();
			AgentEntity agentEntity = agentManager.getAgentEntity(dirName);
			
			if (agentEntity != null) {
				// A directory with no agent entity is treated as managed.
				isManaged = agentEntity.isManaged();
			}

			File[] files = dir.listFiles();
			if (logger.isDebugEnabled()){
				logger.debug("检查目录:" + dir.getName() + "下共有文件" + files.length);
			}
			
			if (files.length ==0) {
				return;
			}
			
			Arrays.sort(files, NameFileComparator.NAME_COMPARATOR);
			
			for (int i = 0; i < files.length && i < maxReadFileCount; i++) {
				try {
					
					if (!isManaged) {
						//该目录不被管理
						deleteFile(files[i]);
						deleteCount.increase();
						continue;
					}
				
					// The existence check and the claim are made together under the set's monitor,
					// so only one thread can claim a given file name.
					synchronized (fileLockSet) {
						
						if (!files[i].exists()){
							continue;
						}
						
						if (fileLockSet.contains(files[i].getName())){
							continue;
						}
						if (logger.isDebugEnabled()){
							logger.debug("锁定文件" + files[i].getName());
						}
						fileLockSet.add(files[i].getName());
					}
					
					// Files of 10 MiB (10485760 bytes) or more are deleted without being read.
					if (files[i].length() >= DEFAULT_FILE_MAX_SIZE) {
						logger.warn("大文件——文件名:" + files[i].getName()+",该文件将被删除");
						deleteFile(files[i]);
						deleteCount.increase();
						continue;
					}
					
					readCount.increase();
					
					// 统计文件大小分布
					dataSizeLevel.addCount(files[i].length());

					String fileName = files[i].getName();
					
					// A .tmp file changed less than 30000 ms ago is released and left for a later
					// pass. Any other file not ending in .dat is deleted.
					if (!fileName.endsWith(".dat")) {
						//不是".dat"结尾的，如果最新修改时间30秒以前，则可以删除
						if (fileName.endsWith(".tmp")
								&& (System.currentTimeMillis() - files[i]
										.lastModified()) < 30000) {
							// 30秒内修改过的临时文件暂不处理
							fileLockSet.remove(fileName);
							continue;
						}
						logger.warn("错误的文件名:" + files[i].getName() + ",该文件将被删除");
						deleteFile(files[i]);
						deleteCount.increase();
						continue;
					}

					// 文件名格式: 时间~主机~来源~主题[~处理时长].dat
					fileName = fileName.substring(0, fileName.length() - 4);
					// For example, "123~h1~s1~t1.dat" becomes time 123, host h1, source s1 and
					// topic t1. A fifth part carries earlier processing-time data.
					String[] args = fileName.split("~");
					
					if (args == null || !(args.length == 4 || args.length == 5)){
						logger.warn("错误的文件名:" + files[i].getName() + ",该文件将被删除");
						deleteFile(files[i]);
						deleteCount.increase();
						continue;
					}

					// 将fileInfo置入queue
					String data = FileUtils.readFileToString(files[i]);
					DataInfo dataInfo = new DataInfo();
					try {
						// A time part that is not a number falls back to the current time.
						dataInfo.setTime(Long.valueOf(args[0]));
					} catch (NumberFormatException nfex) {
						// 文件名中的时间无法解析时使用当前时间
						dataInfo.setTime(System.currentTimeMillis());
					}
					dataInfo.setHostId(args[1]);
					dataInfo.setSourceId(args[2]);
					dataInfo.setTopicId(args[3]);
					
					if (data != null && data.trim().length() == 0) {
						// 文件内容为空
						dataInfo.setData(null);
					} else {
						dataInfo.setData(data);
					}
					dataInfo.setFileName(files[i].getName());
					
					//处理时长埋点
					String processTime = null;
					if (args.length == 5) {
						processTime = args[4];
					}
					// Two stage stamps are added to the processing-time trail: the file's
					// last-modified time and the time it was read.
					processTime = ProcessDuration.appendProcessTime(
							processTime, ProcessDuration.TIME_STORE_TO_FILE, files[i].lastModified());
					processTime = ProcessDuration.appendProcessTime(
							processTime, ProcessDuration.TIME_READ_FROM_FILE, System.currentTimeMillis());
					dataInfo.setProcessTime(processTime);
					
					DataInfo dataInfo2 = new DataInfo();
					dataInfo2.setHostId(args[1]);
					dataInfo2.setTime((new Date()).getTime());
					dataInfo2.setFileName(files[i].getName());
					// 直接分析的目录没有读取线程，使用当前线程名
					String threadName = dirth != null ? dirth.getName() : Thread.currentThread().getName();
					// Records which file this thread is offering. The entry is removed once
					// offerToQueue returns.
					ThreadMap.addReadDataInfo(threadName, dataInfo2);
					
					if (logger.isWarnEnabled() && (data == null || data.trim().length() == 0)) {
						logger.warn("文件内容为空，文件名："
								+ dataInfo.getFileName() + ",目录："
								+ dataInfo.getHostId() + ",主题："
								+ dataInfo.getTopicId() + ",文件大小："
								+ files[i].length() + ",处理时长："
								+ dataInfo.getProcessTime());
					}
					
					if (logger.isDebugEnabled()){
						logger.debug("offer to queue:hostId=" + dataInfo.getHostId() 
								+ ",topicId=" + dataInfo.getTopicId() 
								+ ",store size=" + dataStore.getSize());
					}
					
					dataStore.offerToQueue(dataInfo.getHostId(), dataInfo);
					
					ThreadMap.removeReadDataInfo(threadName);
					
				} catch (IOException ex) {
					logger.error("处理数据文件失败", ex);
					// A file that fails with an IOException is deleted, and deleteFile also
					// releases its name.
					deleteFile(files[i]);
				}
			}

		} catch (Exception ex) {
			logger.error("读取目录" + dir.getAbsolutePath() + "失败", ex);
		}finally{
			if (dirth != null){
				// Marks the reader idle again so getDirThread can pick it. The directory is then
				// unlocked so the coordinator can dispatch it again.
				dirth.putDir(null);
			}
			dirInfo.unlock();
		}
	}
	
	private void deleteFile(File file){
		// deleteQuietly reports no failure, and the name is released from the lock set whether or
		// not the delete succeeded.
		FileUtils.deleteQuietly(file);
		fileLockSet.remove(file.getName());
	}
	
	//---------------------------- getter setter -------------------------------
	
	public void setQueueThreshold(int queueThreshold) {
		this.queueThreshold = queueThreshold;
	}

	/**
	 * 
	 *  读取文件线程
	 *
	 */
	class DirThread extends Thread {
		
		private boolean isStopped = false;

		private volatile DirInfo dir = null;
		
		public synchronized void stopThread(){
			isStopped = true;
			interrupt();
		}
		
		public DirThread(String name) {
			super(name);
		}

		public void run() {
			while (!isStopped) {
				if (dir == null) {
					try {
						// An idle reader checks for work every 50 ms.
						Thread.sleep(50);
						continue;
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				}
				analyzeDir(dir, this);
			}
			// A directory handed over just before the stop is still read once.
			if (dir != null) {
				// A directory handed over just before the stop flag was seen is analyzed once
				// more.
				analyzeDir(dir, this);
			}
		}

		public synchronized void putDir(DirInfo dir) {
			if (isStopped && dir != null) {
				// A stopped thread takes no new directory; release it for dispatch.
				dir.unlock();
				return;
			}
			this.dir = dir;
		}

		public DirInfo getDir() {
			return dir;
		}
	}

	//--------------------------------getter setter --------------------------
	
	public AgentManager getAgentManager() {
		return agentManager;
	}

	public void setAgentManager(AgentManager agentManager) {
		this.agentManager = agentManager;
	}

	public LevelStatistic getDataSizeLevel() {
		return dataSizeLevel;
	}

	public void setDataSizeLevel(LevelStatistic dataSizeLevel) {
		this.dataSizeLevel = dataSizeLevel;
	}

	/**
	 * @return 获取当前读取线程数量
	 */
	public int getReadThreadSize(){
		return this.dts.length;
	}

	/**
	 * @param count
	 * 			待删除的线程数量
	 */
	public synchronized void removeReadThread(int count){
		// At least one reader is always kept. For example, with 4 threads and count 10, only 3 are
		// removed.
		int canDel = this.dts.length - 1;
		if (canDel == 0){
			return;
		}
		count = (count > canDel)? canDel : count;
		DirThread[] newThreads = new DirThread[this.dts.length - count];
		System.arraycopy(this.dts, 0, newThreads, 0, this.dts.length - count);
		
		DirThread[] removeThreads = new DirThread[count];
		// Threads are removed from the end of the array. Each is told to stop after the array has
		// been swapped.
		System.arraycopy(this.dts, this.dts.length - count, removeThreads, 0, count);
		this.dts = newThreads;
		
		for (int i = 0;i<removeThreads.length;i++){
			removeThreads[i].stopThread();
		}
	}
	
	/**
	 * @param count
	 * 			添加线程的数量
	 */
	public synchronized void addReadThread(int count){
		DirThread[] newThreads = new DirThread[count];
		
		for (int i = 0; i<newThreads.length;i++){
			// With 2 existing threads, the new ones are named ReadFileThead_3 and ReadFileThead_4,
			// while the constructor numbers from 0.
			newThreads[i] = new DirThread("ReadFileThead_" + (dts.length + i + 1));
			newThreads[i].start();
		}
		
		DirThread[] threads = new DirThread[dts.length + count];
		System.arraycopy(this.dts, 0, threads, 0, this.dts.length);
		System.arraycopy(newThreads, 0, threads, dts.length, newThreads.length);
		this.dts = threads;
	}

	/**
	 * @return 获取每次读取的文件数量
	 */
	public int getMaxReadFileCount() {
		return maxReadFileCount;
	}
	
	/**
	 * @param maxReadFileCount the maxReadFileCount to set
	 */
	public void setMaxReadFileCount(int maxReadFileCount) {
		this.maxReadFileCount = maxReadFileCount;
	}

	public int getQueueThreshold() {
		return queueThreshold;
	}
	
}
