package com.ralsarex.toptea.sysmgr.util;

import java.io.FileNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Log4jConfigurer;

/**
 * Holds a log4j configuration location and a refresh interval set through setters. init hands both
 * to Spring's Log4jConfigurer.initLogging, and a FileNotFoundException is logged rather than
 * thrown.
 */
public class Log4jInitializer
{
	
	Log logger = LogFactory.getLog(Log4jInitializer.class);

	/**
	 * log4j配置
	 */
	private String fileName;
	
	private long delay;

	/**
	 *  设置log4j文件
	 * @param fileName
	 */
	public void setConfigFile(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 *  设置log4j 扫描间隔
	 * @param delay
	 */
	public void setDelayMillis(long delay)
	{
		this.delay = delay;
	}

    public void init()
    {
    	try
		{
			Log4jConfigurer.initLogging(fileName,delay);
		}
		catch (FileNotFoundException e)
		{
			logger.error("文件没有找到:"+fileName,e);
		}
    }
}
