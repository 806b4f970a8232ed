/*
 * Process-wide registry of MinutelyCountStatistic instances keyed by id, held in a static HashMap
 * that is accessed only while synchronized on the map itself.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * 保存与获取全局的统计分析实例
 * 
 * 注意：<br>
 * 由于本类有可能会在多线程环境中使用，因此使用类 {@link MinutelyCountStatistic} 的一些方法有可能会阻塞。
 */
public class StatsManager {
	private static Map<String, MinutelyCountStatistic> minCountMap =
		new HashMap<String, MinutelyCountStatistic>();
	
	public static MinutelyCountStatistic getMinutelyCountStat(String id) {
		synchronized (minCountMap) {
			return minCountMap.get(id);
		}
	}

	/**
	 * Lookup and insert happen under one lock, so concurrent callers with the same id get the same
	 * instance. An existing entry is returned even if name differs. When createIfNotExists is
	 * false and the id is absent, the result is null.
	 */
	public static MinutelyCountStatistic getMinutelyCountStat(String id, String name, boolean createIfNotExists) {
	    MinutelyCountStatistic mcs = null;
	    synchronized (minCountMap) {
    	    if (minCountMap.containsKey(id)) {
    	        mcs = minCountMap.get(id);
    	    } else if (createIfNotExists) {
    	        mcs = new MinutelyCountStatistic(id, name, MinutelyCountStatistic.DEFAULT_LENGTH);
    	        minCountMap.put(id, mcs);
    	    }
	    }
	    return mcs;
	}
}
