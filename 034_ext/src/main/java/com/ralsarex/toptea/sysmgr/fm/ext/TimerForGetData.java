/*
 * Declares six parameterless void methods, each declared to throw Exception, so every caller must
 * catch or propagate checked failures.
 */
package com.ralsarex.toptea.sysmgr.fm.ext;

public interface TimerForGetData

{	
	public void insertdata()throws Exception;

	public void insertHistoryTypeData() throws  Exception;

	public void insertHistoryGradeData() throws  Exception;

	public void insertHistoryTimeData() throws Exception;

	public void insertCurrentTimeData()  throws  Exception;

	public void insertTodayTimeData()  throws  Exception;


}
