/*
 * Reads an item's current value, grade thresholds and alarm grade, and an object's caption, all by
 * object id.
 */
package com.ralsarex.toptea.sysmgr.busiview.data;

/**
 * 用于从监控数据库取数据的API
 * 
 * 
 */
public interface DataOperationManager {

	public String[] getNowValue(String moId,String item);
	
	public String[] getThreshold(String moId,String item);
	
	public int getAlarmGrade(String moId,String item);
	
	public String getCaptionFromMoId(String moId);
}
