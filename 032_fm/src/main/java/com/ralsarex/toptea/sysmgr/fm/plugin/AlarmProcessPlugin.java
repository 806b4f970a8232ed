package com.ralsarex.toptea.sysmgr.fm.plugin;

import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;

import java.util.TreeMap;

/**
 * 告警处理插件：在级别重定义之后、入库之前处理告警
 */
public interface AlarmProcessPlugin {

	/**
	 * 返回 null 时丢弃该告警
	 */
	AlarmInfo process(AlarmInfo alarm);

	/**
	 * 告警入库并发布之后调用
	 */
	void afterProcess(AlarmInfo[] alarms);

	/**
	 * 插件增加的轨迹操作（代码-名称），可为 null
	 */
	TreeMap<Integer, String> getTrackOperations();
}
