/*
 * Holds agent settings in one static Properties table, so every Config instance reads and writes
 * the same values. The dispatch keys get defaults when the class loads. load merges more
 * properties on top, and store merges new ones and then writes the whole table out.
 */
package com.ralsarex.toptea.sysmgr.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class Config
{
	private static Properties attributes = new Properties();
	
	public static final String KEY_DISPATCH_FLAG = "DISPATCH_FLAG";
	public static final String KEY_DISPATCH_DIR = "DISPATCH_DIR";
	
	public static final String KEY_FTP_USER = "FTP_USER";
	public static final String KEY_FTP_PASSWD = "FTP_PASSWD";
	public static final String KEY_FTP_DIR = "TARGET_DIR";
	
	static
	{
		attributes.setProperty(KEY_DISPATCH_FLAG, "false");
		attributes.setProperty(KEY_DISPATCH_DIR, "");
	}
	
	
	/**
	 * 取得分发目录
	 * @return
	 */
	public String getDispatchDir()
	{
		return attributes.getProperty(KEY_DISPATCH_DIR);
	}
	
	public boolean isDispatchData()
	{
		// Only the text "true", in any letter case, gives true; a missing or other value gives
		// false.
		return Boolean.valueOf(attributes.getProperty(KEY_DISPATCH_FLAG)).booleanValue();
	}
	
	public String getFtpUser()
	{
		return attributes.getProperty(KEY_FTP_USER);
	}
	
	public String getFtpPasswd()
	{
		return attributes.getProperty(KEY_FTP_PASSWD);
	}
	
	public String getFtpDir()
	{
		return attributes.getProperty(KEY_FTP_DIR);
	}
	
	public void load(Properties prop)
	{
		if (prop!=null)
			attributes.putAll(prop);
	}
	
	public void store(OutputStream out, Properties newProp) throws IOException
	{
		if (newProp != null)
			attributes.putAll(newProp);
		
		attributes.store(out, "Agentmgmt Parameters");
	}
}
