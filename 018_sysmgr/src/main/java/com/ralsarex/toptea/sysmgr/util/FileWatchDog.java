/*
 * Polls a directory tree, or a single file, and reports each accepted file to the subclass through
 * onInit, onAdd, onModify or onRemove. State persists between runs in a hidden sidecar beside each
 * watched file, named "." + name + ".properties". The sidecar holds the last-seen modification
 * time under "file.timestamp". start loads these sidecars into the files map, runs doCheck once on
 * the calling thread, and, when delayMillis is positive, repeats doCheck on one background thread.
 * doCheck compares each scan with the map to sort files into init, added, modified and removed.
 * saveFileProperties and the removal step keep the map and the sidecars in step.
 */
package com.ralsarex.toptea.sysmgr.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ralsarex.toptea.util.BeanUtil;

/**
 * 监视某个目录或文件中文件的变化，对变化的文件作相应的处理。<p> 
 *
 * 文件变化后相应的处理过程为：<br>
 * 1、启动：对初次的目录或文件中所发现的文件调用{@link #onInit}处理，<br>
 * 2、新增：对该目录或文件中新增的文件调用{@link #onAdd}处理，并保存该文件的属性到另一个文件中，该文件与所监视的文件名称相对应，并以"."开头，扩展名为".properties"，<br>
 * 3、修改：对该目录或文件中修改的文件调用{@link #onModify}处理，并保存该文件的属性到另一个文件中，该文件与所监视的文件名称相对应，并以"."开头，扩展名为".properties"，<br>
 * 4、删除：对该目录或文件中删除的文件调用{@link #onRemove}处理，删除文件属性文件。<br>
 * @Description:com.ralsarex.toptea.sysmgr.util
 * 
 */
public abstract class FileWatchDog
{

	private Log logger = LogFactory.getLog(FileWatchDog.class);

	/**
	 * 监视目录或文件的绝对路径
	 */
	private String home;

	/**
	 * 第一次扫描标记
	 */
	private boolean first = true;

	/**
	 * 监视间隔
	 */
	private long delayMillis;

	/**
	 * 所发现的文件
	 */
	private HashMap<String, Properties> files = new HashMap<String, Properties>();
	
	/**
	 * Built from home by setHome; start, loadFileProperties and doCheck all read it, so setHome or
	 * the two-argument constructor must run before start.
	 */
	private File homeDir;

	/**
	 * 定时器
	 */
	private volatile Thread dog;

	public FileWatchDog()
	{
	}

	public FileWatchDog(String home, long delayMillis)
	{
		this.delayMillis = delayMillis;
		this.setHome(home);
	}

	/**
	 * Fills the files map from sidecars found under homeDir, keyed by the absolute path of the
	 * watched file each sidecar names. A sidecar that fails to load is logged and skipped, so its
	 * file later counts as new.
	 */
	private void loadFileProperties()
	{
		if (logger.isDebugEnabled())
			logger.debug("Load properties for " + homeDir);

		// The filter always returns false, so the result array is always empty and ignored; the
		// walk exists only for its side effects and recurses into subdirectories through
		// file.listFiles(this). A file home has only its own sidecar, beside it.
		FileFilter filter = new FileFilter()
		{

			public boolean accept(File file)
			{
				// 读取文件属性
				if (file.isDirectory())
				{ // 是目录
					if (logger.isDebugEnabled())
						logger.debug(file + " is directory.");
					file.listFiles(this);
				}
				else
				{
					if (logger.isDebugEnabled())
						logger.debug("Found " + file.getAbsolutePath());
					String fileName = file.getName();
					if (fileName.startsWith(".") && fileName.endsWith(".properties"))
					{ // 属性文件
						InputStream in = null;
						try
						{
							in = new BufferedInputStream(new FileInputStream(file));
							Properties prop = new Properties();
							prop.load(in);
							// Strips the leading dot and the ".properties" suffix: sidecar
							// ".app.xml.properties" maps back to watched file "app.xml" in the
							// same directory.
							File wfile = new File(file.getParentFile(), fileName.substring(1, fileName.length() - ".properties".length()));
							files.put(wfile.getAbsolutePath(), prop);
							if (logger.isDebugEnabled())
								logger.debug("Load " + wfile.getAbsolutePath() + " properties.");
						}
						catch (Exception e)
						{
							logger.warn("Load properties " + file.getAbsolutePath(), e);

						}
						finally
						{
							BeanUtil.closeResource(in);
						}
					}
				}
				return false;
			}

		};
		// For a single-file home the sidecar sits in the parent directory: home /data/a.txt has
		// sidecar /data/.a.txt.properties.
		File pf = new File(homeDir.getParentFile(), "." + homeDir.getName() + ".properties");
		if (!homeDir.isFile())
			homeDir.listFiles(filter);
		else if (pf.isFile())
			filter.accept(pf);
	}

	/**
	 * Stamps prop with the file's current lastModified and writes it to the sidecar. The files map
	 * is updated only after store returns; any exception is only logged.
	 */
	private void saveFileProperties(File file, Properties prop)
	{
		File pf = new File(file.getParentFile(), "." + file.getName() + ".properties");
		OutputStream out = null;
		try
		{
			out = new BufferedOutputStream(new FileOutputStream(pf));
			prop.setProperty("file.timestamp", String.valueOf(file.lastModified()));
			prop.store(out, "File properties.");
			files.put(file.getAbsolutePath(), prop);
		}
		catch (Exception e)
		{
			logger.warn("Save properties " + pf.getAbsolutePath(), e);

		}
		finally
		{
			BeanUtil.closeResource(out);
		}
	}

	/**
	 * 启动函数，先检查内部设定，初始化定时器，启动。
	 * 
	 */
	public void start()
	{
		// A second start while a watcher thread exists is ignored.
		if (dog != null)
		{
			logger.warn("Dog already started.");
			return;
		}
		// A missing home is created as a directory, so a single-file home must already exist to be
		// watched as a file.
		if (!homeDir.exists())
			homeDir.mkdirs();
		loadFileProperties();
		logger.debug("Home is " + home + ", DelayMillis is " + delayMillis);

		// The first scan runs synchronously, so its callbacks finish before start returns and
		// before the watcher thread exists.
		doCheck();
		// 启动定时器
		if (delayMillis > 0)
		{
			// The loop tests the dog field itself, so stop ends it by clearing the field or by
			// interrupting a sleep. Any other exception from a scan is logged and polling goes on.
			dog = new Thread()
			{

				public void run()
				{
					while (dog != null)
					{
						try
						{
							Thread.sleep(delayMillis);
							doCheck();
						}
						catch (InterruptedException e)
						{
							break;
						}
						catch (Exception e)
						{
							logger.error("doCheck", e);
						}
					}
				}

			};
			dog.start();

		}
	}

	/**
	 * 扫描被监视的目录、文件
	 */
	private void doCheck()
	{
		if (logger.isDebugEnabled())
			logger.debug("Check " + homeDir + ", [first] : " + first);
		// 当前扫描出来的文件名称
		final HashSet<String> cfiles = new HashSet<String>();
		// 新增文件
		final HashMap<File, Properties> addfiles = new HashMap<File, Properties>();
		// 更新文件
		final HashMap<File, Properties> modifyfiles = new HashMap<File, Properties>();
		// 初始化文件列表
		final HashMap<File, Properties> initfiles = new HashMap<File, Properties>();
		// 读取文件属性
		FileFilter filter = new FileFilter()
		{

			public boolean accept(File file)
			{
				// 读取文件属性
				if (file.getName().startsWith("."))
				{ // 属性文件
					return false;
				}
				else if (file.isDirectory())
				{ // 是目录
					if (logger.isDebugEnabled())
						logger.debug(file + " is directory.");
					file.listFiles(this);
				}
				else if (FileWatchDog.this.accept(file))
				{
					Properties mt = files.get(file.getAbsolutePath());
					if (mt == null)
					{ // 新增文件
						if (logger.isDebugEnabled())
							logger.debug("New file: " + file);
						mt = new Properties();
						addfiles.put(file, mt);
					}
					else
					{
						// On the first scan with polling enabled, every known file goes to onInit
						// whatever its timestamp. With delayMillis <= 0 that scan is the only one,
						// so edited files go to onModify instead.
						if (first)
						{ // 第一次扫描
							if (delayMillis > 0)
							{ // 不执行修改通知
								if (logger.isDebugEnabled())
									logger.debug(file + " init.");
								initfiles.put(file, mt);
							}
							else if (!mt.getProperty("file.timestamp").equals(String.valueOf(file.lastModified())))
							{
								if (logger.isDebugEnabled())
									logger.debug(file + " is modified.");
								modifyfiles.put(file, mt);
							}
							else
							{
								if (logger.isDebugEnabled())
									logger.debug(file + " init.");
								initfiles.put(file, mt);
							}
						}
						else
						{
							// Change is detected only by the stored lastModified string differing
							// from the current one, e.g. stored "1000" against current "2000"; an
							// older time also counts.
							if (!mt.getProperty("file.timestamp").equals(String.valueOf(file.lastModified())))
							{ // 修改了
								if (logger.isDebugEnabled())
									logger.debug(file + " is modified.");
								modifyfiles.put(file, mt);
							}
							else
							{
								if (logger.isDebugEnabled())
									logger.debug(file + " is not modified.");
							}
						}

					}
					// Only accepted files are recorded as present, so a file that stops being
					// accepted is reported as removed on a later scan.
					cfiles.add(file.getAbsolutePath());
				}
				else
				{
					if (logger.isDebugEnabled())
						logger.debug(file + " is not excepted.");
				}
				return false;
			}

		};
		// 监视单个文件
		if (homeDir.isFile())
			filter.accept(homeDir);
		else
			homeDir.listFiles(filter);

		// onInit runs before any remove, add or modify callback of the same scan.
		if (first)
		{ // 第一次扫描
			for (Iterator<Map.Entry<File, Properties>> it = initfiles.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<File, Properties> e = it.next();
				try
				{
					onInit(e.getKey(), e.getValue());
				}
				catch (Exception ex)
				{
					logger.error("通知onInit", ex);
				}
			}
		}

		// Equals !first || delayMillis <= 0. On a polling watcher's first scan, removals, adds and
		// modifies are all held back; new files stay out of the map and reach onAdd on the next
		// scan.
		boolean doOther = (first && delayMillis <= 0) || (!first);
		if (doOther)
		{
			for (Iterator<Map.Entry<String, Properties>> it = files.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, Properties> e = it.next();
				if (!cfiles.contains(e.getKey()))
				{ // 删除了文件
					File file = new File(e.getKey());
					if (logger.isDebugEnabled())
						logger.debug(file + " has removed.");
					File pf = new File(file.getParentFile(), "." + file.getName() + ".properties");
					// The sidecar is deleted and the entry dropped through the iterator before
					// onRemove runs, so a throwing onRemove does not bring the file back.
					pf.delete();
					it.remove();
					try
					{
						onRemove(file, e.getValue());
					}
					catch (Exception ex)
					{
						logger.error("通知onRemove", ex);
					}
				}
			}

			for (Iterator<Map.Entry<File, Properties>> it = addfiles.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<File, Properties> e = it.next();
				try
				{
					onAdd(e.getKey(), e.getValue());
					// Saving follows the callback in the same try, so if onAdd throws no sidecar
					// is written and the file is offered to onAdd again next scan.
					saveFileProperties(e.getKey(), e.getValue());
				}
				catch (Exception ex)
				{
					logger.error("通知onAdd", ex);
				}
			}
			for (Iterator<Map.Entry<File, Properties>> it = modifyfiles.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<File, Properties> e = it.next();
				try
				{
					onModify(e.getKey(), e.getValue());
					// If onModify throws, the stored timestamp is not refreshed and the same
					// change is reported again next scan.
					saveFileProperties(e.getKey(), e.getValue());
				}
				catch (Exception ex)
				{
					logger.error("通知onModify", ex);
				}
			}
		}
		// Cleared after all callbacks, so every later scan uses the plain timestamp rules.
		first = false;
	}

	/**
	 * 清理定时器相关资源
	 */
	public void stop()
	{
		// Reads the volatile field once so the interrupt reaches the thread seen here. The field
		// is then cleared, which fails the loop condition and lets start run again.
		Thread d = dog;
		if (d != null)
			d.interrupt();
		dog = null;
	}

	public long getDelayMillis()
	{
		return delayMillis;
	}

	/**
	 * 设置间隔时间(毫秒)，如果小于零(包括零)则不长期监视。
	 * 
	 * @param delayMillis
	 *            间隔时间(毫秒)，如果小于零(包括零)则不长期监视。
	 */
	public void setDelayMillis(long delayMillis)
	{
		this.delayMillis = delayMillis;
	}

	public String getHome()
	{
		return home;
	}

	/**
	 * 设置监视的目录或文件的绝对路径
	 * 
	 * @param home
	 *            监视的目录或文件的绝对路径
	 */
	public void setHome(String home)
	{
		this.home = home;
		homeDir = new File(home);
	}

	/**
	 * 对初始发现的文件进行预处理
	 * 
	 * @param file
	 * @param mt
	 *            扩展属性
	 */
	protected abstract void onInit(File file, Properties mt);

	/**
	 * 判断文件是否需要监视<span style="color:red">必须实现</span>。
	 * 
	 * @param file
	 * @return 返回true则为文件允许扫描,返回false则为文件不允许扫描
	 */
	protected abstract boolean accept(File file);

	/**
	 * 文件新增处理
	 * 
	 * @param file
	 * @param properties
	 *            扩展属性
	 */
	protected abstract void onAdd(File file, Properties properties);

	/**
	 * 文件改变处理
	 * 
	 * @param file
	 * @param properties
	 *            扩展属性
	 */
	protected abstract void onModify(File file, Properties properties);

	/**
	 * 文件除去处理
	 * 
	 * @param file
	 * @param properties
	 *            扩展属性
	 */
	protected abstract void onRemove(File file, Properties properties);

}
