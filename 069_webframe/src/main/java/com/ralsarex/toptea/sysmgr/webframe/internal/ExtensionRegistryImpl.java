/*
 * Collects every <extension> element from files named fileName under home and all its
 * subdirectories, and groups them by their point attribute for getExtensionPoint. setHome,
 * setFileName and setDelayMillis are expected before init, because init loads at once. When
 * delayMillis is non-zero, init also starts a daemon thread. That thread sleeps delayMillis and
 * reloads when the sum of file timestamps changes, and destroy stops it. Each load builds a fresh
 * map, swaps it into the volatile field and then notifies observers.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import com.ralsarex.toptea.sysmgr.webframe.ExtensionRegistry;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 扩展点注册器实现
 */
public class ExtensionRegistryImpl extends ExtensionRegistry
{
	private Log logger;
	private String home;
	long delayMillis;
	private String fileName;
	/**
	 * Replaced whole on each load and never changed in place, so a reader sees either the old map
	 * or the new one.
	 */
	private volatile HashMap extensionPoints;
	/**
	 * Sum of lastModified over the files seen at the last load, or -1 if one of them had vanished.
	 */
	private long lastTimestamp;
	/**
	 * Watcher thread; its loop runs only while this field is non-null, so destroy clearing it ends
	 * the loop.
	 */
	Thread dog;

	public ExtensionRegistryImpl()
	{
		logger = LogFactory.getLog(ExtensionRegistryImpl.class);
		extensionPoints = new HashMap();
	}
	
	public void init() throws Exception
	{
		load();
		
		logger.debug(new StringBuffer("DelayMillis is ").append(delayMillis).toString());
		
		if(delayMillis != 0)
		{
			// 定时检查配置文件是否有变化
			dog = new Thread(){
				public void run()
				{
					while(dog != null)
					{
						try
						{
							Thread.sleep(delayMillis);
							doCheck();
						}
						catch (InterruptedException e)
						{
							// An interrupt from destroy during sleep leaves the loop at once.
							break;
						}
					}
				}
			};
			
			dog.setDaemon(true);
			dog.start();
		}
	}
	
	final void doCheck()
	{
		List nowList = getUiDefinitions(new File(home),new ArrayList());
		
		// Adding, removing or touching a file changes the sum; e.g. files at 1000 and 2000 give
		// 3000, and touching one to 2500 gives 3500 and triggers a reload.
		if(computeTime(nowList) != lastTimestamp)
		{
			try
			{
				load();
			}
			catch (Exception e)
			{
				logger.error("检查失败",e);
			}
		}
	}
	
	private long computeTime(List fileList)
	{
		long time = 0;
		for(int i=0;i<fileList.size();i++)
		{
			File file = (File)fileList.get(i);
			
			if(!file.exists())
			{
				// A file listed but gone by now makes the result -1 instead of a timestamp sum.
				time = -1;
				break;
			}
			
			time += file.lastModified();
		}
		
		return time;
	}
	
	/**
	 * Synchronized so the watcher thread and init never build maps at the same time.
	 */
	private synchronized void load() throws Exception
	{
		HashMap tempPoints = new HashMap();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turning off external general and parameter entities keeps parsing from fetching outside
		// resources.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		
		List files = getUiDefinitions(new File(home),new ArrayList());
		Iterator it = files.iterator();
		while(it.hasNext())
		{
			File file = (File)it.next();
			logger.info(new StringBuffer("读取: ").append(file.getAbsolutePath()).toString());
			
			InputStream input = null;
			try
			{
				input = new FileInputStream(file);
				Document doc = builder.parse(input);
				
				NodeList nodes = doc.getElementsByTagName("extension");
				for(int i=0;i<nodes.getLength();i++)
				{
					String point = ((Element)nodes.item(i)).getAttribute("point");
					
					List list = (List)tempPoints.get(point);
					if(list == null)
					{
						list = new ArrayList();
						tempPoints.put(point,list);
					}
					
					list.add(nodes.item(i));
				}
			}
			catch (Exception ex)
			{
				// A file that fails to parse is logged and skipped, and the other files still
				// load.
				logger.error(new StringBuffer("加载").append(file.getAbsolutePath()).append("失败").toString(),ex);
			}
			finally
			{
				if(input != null) input.close();
			}
		}
		
		extensionPoints = tempPoints;
		// The timestamp is taken over the same file list that was parsed, so the next check
		// compares like with like.
		lastTimestamp = computeTime(files);
	
		// setChanged is required, or notifyObservers would not call the observers.
		super.setChanged();
		super.notifyObservers();
	}
	
	public void destroy()
	{
		if(dog != null) dog.interrupt();
		dog = null;
	}
	
	/**
	 * Depth-first walk: it adds homeDir/fileName if that file exists, then recurses into each
	 * subdirectory. listFiles returns null for a path that is not a readable directory, which ends
	 * that branch.
	 */
	private List getUiDefinitions(File homeDir,ArrayList result)
	{
		File homeUI = new File(homeDir,fileName);
		if(homeUI.exists()) result.add(homeUI);
		
		File[] dirs = homeDir.listFiles(new FileFilter(){
			public boolean accept(File pathname)
			{
				return pathname.isDirectory();
			}});
		if(dirs != null)
		{
			for(int i=0;i<dirs.length;i++)
			{
				getUiDefinitions(dirs[i],result);
			}
			
			return result;
		}
		
		return result;
	}
	
	public Element[] getExtensionPoint(String id)
	{
		List list = (List)extensionPoints.get(id);
		// Unknown ids give an empty array, never null; otherwise a new array of the shared DOM
		// elements is returned.
		if(list == null) return new Element[0];
		else return (Element[])list.toArray(new Element[list.size()]);
	}

	public long getDelayMillis()
	{
		return delayMillis;
	}

	public void setDelayMillis(long delayMillis)
	{
		this.delayMillis = delayMillis;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getHome()
	{
		return home;
	}

	public void setHome(String home)
	{
		this.home = home;
	}
	
	/**
	 * Manual run: loads ui.xml files from a fixed directory, builds the application through
	 * WebFrameManager and writes its script form to a file.
	 */
	public static void main(String[] args) throws Exception
	{
		ExtensionRegistryImpl ext = new ExtensionRegistryImpl();
		ext.setDelayMillis(5000);
		ext.setFileName("ui.xml");
		ext.setHome("d:\\tomcat\\webapps\\sysmgr");
		ext.init();
		
		WebFrameManager wm = new WebFrameManager();
		wm.setExtensionRegistry(ext);
		wm.setTitle("application");
		wm.onApplicationEvent(new ContextRefreshedEvent(new GenericApplicationContext()));
		
		Java2Script j2s = new Java2Script();
		FileWriter writer = new FileWriter("c:/a.out");
		writer.write(j2s.convert(wm.getApplication()));
		writer.close();
	}
}
