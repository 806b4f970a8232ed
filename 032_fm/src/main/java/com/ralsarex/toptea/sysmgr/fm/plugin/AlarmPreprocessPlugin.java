package com.ralsarex.toptea.sysmgr.fm.plugin;

import com.ralsarex.toptea.sysmgr.fm.EventInfo;

import java.util.TreeMap;

/**
 * 告警预处理插件：在合并之前处理原始事件
 */
public interface AlarmPreprocessPlugin {

	void preprocess(EventInfo[] events);

	/**
	 * 插件增加的轨迹操作（代码-名称），可为 null
	 */
	TreeMap<Integer, String> getTrackOperations();
}
