/*
 * Polls a home directory for its subdirectories and reports each change to one listener. start
 * runs a first scan on the caller's thread and reports every subdirectory found through onInit.
 * Unless the delay is 0, it then starts a thread that rescans every delayMillis, reporting new
 * subdirectories through onAdd and vanished ones through onRemove. Subdirectories are tracked by
 * absolute path in files, and a report is sent only if the listener's accept returns true.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 目录监听 
 * 
 *
 */
public final class DirWatchDog 
{
	private Log logger = LogFactory.getLog(DirWatchDog.class);
	private boolean first = true;

	/**
	 * 轮询周期时间
	 */
	private long delayMillis;
	/**
	 * 目录
	 */
	private String home;
	/**
	 * 目录
	 */
	private File homeDir;

	/**
	 * 已经存在的文件列表
	 */
	private HashMap files = new HashMap();
	/**
	 * 守护线程
	 */
	private volatile Thread dog;
	/**
	 * 文件的通知者
	 */
	private IFileChangedListener listener;
	/**
	 * 最后一次检测的时间
	 */
	private long lastCheckTime;	
	/**
	 * 轮询周期时间（毫秒）
	 * @return
	 */
	public long getDelayMillis()
	{
		return delayMillis;
	}

	/**
	 * 轮询周期时间（毫秒）
	 * @param delayMillis
	 */
	public void setDelayMillis(long delayMillis)
	{
		this.delayMillis = delayMillis;
	}
	/**
	 * 监听的目录
	 * @return
	 */
	public String getHome()
	{
		return home;
	}
	/**
	 * 监听的目录
	 * @param home
	 */
	public void setHome(String home)
	{
		this.home = home;
		homeDir =  new File(home);
	}

	public DirWatchDog(String home, long delayMillis)
	{
		this.delayMillis = delayMillis;
		setHome(home);
	}

	/**
	 * 加监听者
	 * @param listener
	 */
	public void addListener(IFileChangedListener listener)
	{
		if (listener == null)
		{
			throw new NullPointerException("Null callback");
		}
		// A second call replaces the first listener; it does not add another.
		this.listener = listener;
	}
	/**
	 * 取得最后一次状态检查的时间
	 * @return
	 */
	public long getLastCheckTime()
	{
		return lastCheckTime;
	}	
	/**
	 * 线程是否活着
	 * @return
	 */
	public boolean isAlive()
	{
		if (dog == null)
		{
			return false;
		}
		else
		{
			return dog.isAlive();
		}
	}
	public boolean isInitialized()
	{
		return !first;
	}
	/**
	 * 启动目录监听器
	 */
	public synchronized void start()
	{
		// Only a running poll thread blocks a second start; with a delay of 0 no thread is kept,
		// so calling start again scans once more.
		if (dog != null)
		{
			logger.warn("Dog已启动.");
			return;
		}
		
		//如果监听者为空，则生成一个不发事件的监听者
		if (listener == null)
		{
			IFileChangedListener dummy = new IFileChangedListener()
			{

				public boolean accept(File dir)
				{
					return  false;
				}

				public void onAdd(File dir)
				{
				}

				public void onInit(File dir)
				{
				}

				public void onModify(File dir)
				{
				}

				public void onRemove(File dir)
				{
				}
			};
			// This listener accepts no directory, so scans still track subdirectories but report
			// nothing.
			listener = dummy;
		}
		
		if (!homeDir.exists())
		{
            homeDir.mkdirs();
		}

		logger.debug("目录为" + home + ", 轮询周期为 " + delayMillis);
		
		// 第1次需要对所有文件通知
		doCheck();

		if (delayMillis == 0)
		{
			// 不启用监听
		}
		else
		{
			//启动线程，完成监听
			dog = new Thread()
			{
				@Override
				public void run()
				{
					// stop clears dog and interrupts the thread, so the next sleep throws and the
					// loop breaks; other exceptions are logged and polling goes on.
					while (dog != null)
					{
						try
						{
							Thread.sleep(delayMillis);
							doCheck();
						}
						catch (InterruptedException e)
						{
							// 被stop()中断时退出
							break;
						}
						catch (Exception e)
						{
							logger.error("doCheck错误", e);
						}
					}
				}
			};
			dog.start();
		}
	}

	/**
	 * 停止目录监听器
	 */
	public synchronized void stop()
	{
		if (logger.isWarnEnabled()){
			logger.warn("停止线程");
		}
		if (dog != null)
		{
			dog.interrupt();
		}
		dog = null;
	}

	/**
	 * 目录检查 
	 */
	private void doCheck()
	{
		lastCheckTime = System.currentTimeMillis();
		if (logger.isDebugEnabled()){
			logger.debug("检查目录 " + homeDir);
		}
		// 文件列表
		final HashSet listfiles = new HashSet();
		// 增加的文件
		final Map addfiles = new HashMap();
		// 第一次初始化的文件
		final Map initfiles = new HashMap();

		// The filter always returns false and serves only to visit each entry. If the home path
		// cannot be listed, listFiles returns null without calling the filter, and every known
		// subdirectory is then reported as removed.
		homeDir.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				if (!file.isDirectory())
				{
					if (logger.isDebugEnabled()){
						logger.debug(file + "不是目录类型。");
					}
					return false;
				}

				// Only directories not yet in files are new; on the first scan they go to the init
				// set and on later scans to the add set.
				if (!files.containsKey(file.getAbsolutePath()))
				{
					if (first)
					{
						// 第1次需要对所有文件通知
						if (logger.isDebugEnabled()){
							logger.debug(file + " init.");
						}
						initfiles.put(file.getAbsolutePath(), file);
					}
					else
					{
						addfiles.put(file.getAbsolutePath(), file);
					}
				}

				listfiles.add(file.getAbsolutePath());
				return false;
			}
		});

		// 查找被删除的文件
		Iterator it = files.entrySet().iterator();
		while (it.hasNext()){
		    Map.Entry e = (Map.Entry)it.next();
			if (!listfiles.contains(e.getKey()))
			{
				File file = new File((String) e.getKey());
				if (logger.isDebugEnabled())
					logger.debug(file + " has removed.");

				// The entry is dropped before the listener runs, so a failing onRemove is not
				// retried on the next scan.
				it.remove();
				try
				{
					// 处理被删除文件
					if(listener.accept(file))
						listener.onRemove(file);
				}
				catch (Exception ex)
				{
					logger.error("通知onRemove", ex);
				}
			}
		}
		
		it = initfiles.entrySet().iterator();
		while (it.hasNext()){
		    Map.Entry e = (Map.Entry)it.next();
			try
			{
				File file = (File)e.getValue();
				// Recorded before notifying, so a directory whose handler throws is still known
				// and is not reported again.
				files.put(e.getKey(), file);
				//第1次处理所有的文件
				if(listener.accept(file))
					listener.onInit(file);
			}
			catch (Exception ex)
			{
		        logger.error("通知onInit", ex);
			}
		}
		
		it = addfiles.entrySet().iterator();
		while (it.hasNext()){
		    Map.Entry e = (Map.Entry)it.next();
			try
			{
				File file = (File)e.getValue();
				files.put(e.getKey(), file);
				if (logger.isDebugEnabled()){
					logger.debug("find new file " + file);
				}
				// 处理增加文件
				if(listener.accept(file))
					listener.onAdd(file);
			}
			catch (Exception ex)
			{
		        logger.error("通知onAdd", ex);
			}
		}

		// Set even when the first scan found nothing. For example, a first scan that sees A and B
		// reports onInit for both; a later scan that sees B and C reports onRemove for A, then
		// onAdd for C.
		first = false;
	}
}
