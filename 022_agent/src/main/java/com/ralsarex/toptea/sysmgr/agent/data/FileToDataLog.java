/*
 * Holds a logging switch and a data source set through setters, plus a static map from thread name
 * to the DataInfo that thread is reading. The switch is static: any instance given "true" turns it
 * on for all, and nothing here turns it off again.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Category;

public class FileToDataLog {
	private Category logger = Category.getInstance(FileToDataLog.class);
	private String openLog ;
	private DataSource dataSource;
	public static boolean isOpenLog = false;
	
	public void setOpenLog(String _openLog){
		openLog = _openLog;
		if((openLog!=null)&&(openLog.equals("true"))){
			isOpenLog = true;
		}
	}
	public String getOpenLog(){
		return openLog ;
	}
	
	
	public void setDataSource(DataSource _dataSource) {
		this.dataSource = _dataSource;
	}
	public DataSource getDataSource() {
		return dataSource;
	}
	
	//<线程名，读取文件的信息>
	public static Map<String,DataInfo> readMap = new HashMap<String,DataInfo>();
	/**
	 * Both static methods are synchronized, so they share the class monitor for access to readMap.
	 */
	public synchronized static void addReadDataInfo(String threadName,DataInfo info){
		readMap.put(threadName,info);
	}
	public synchronized static void removeReadDataInfo(String threadName){
		readMap.remove(threadName);
	}
 
}
