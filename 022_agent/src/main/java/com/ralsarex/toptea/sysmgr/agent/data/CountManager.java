/*
 * A timer task that, on each run, moves every registered counter on to its next minute. Counters
 * live in one static map keyed by id and guarded by that map's lock, so createCount returns the
 * same instance for a repeated id.
 */
package com.ralsarex.toptea.sysmgr.agent.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CountManager extends TimerTask
{
	private Log logger = LogFactory.getLog(CountManager.class);

	private static Map<String, CountStatistic> counts = new HashMap<String, CountStatistic>();
	
	// 将所有计数器移到下一分钟
	@Override
	public void run()
	{
		synchronized (counts)
		{
			Iterator<CountStatistic> iter = counts.values().iterator();
			while (iter.hasNext())
			{
				CountStatistic cs = iter.next();
				// nextMinute returns false while the current minute has not yet ended, and that is
				// logged here as an error.
				if (!cs.nextMinute())
				{
					logger.error("增加计数器" + cs.getId() + "时间失败");
				}
			}
		}
	}
	
	public static CountStatistic createCount(String id)
	{
		synchronized (counts)
		{
			if (counts.containsKey(id))
				return counts.get(id);
			
			CountStatistic cs = new CountStatistic(id);
			
			counts.put(id, cs);
			
			return cs;
			
		}
	}
}
