/*
 * Declares paged fetching of alarm records that match a filter, plus a count of the matches for
 * that filter.
 */
package com.ralsarex.toptea.sysmgr.fm.js.ext;

import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;

public abstract interface AlarmExtManager
{
	public AlarmInfo[] fecthAlarm(AlarmFilterInfo filter, int start, int limit);
	
	public long getAlarmCountByFilter(AlarmFilterInfo filter);
}
