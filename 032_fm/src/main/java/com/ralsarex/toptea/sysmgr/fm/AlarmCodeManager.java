package com.ralsarex.toptea.sysmgr.fm;

import java.util.Collection;
import java.util.List;

/**
 * 告警代码（知识库）管理接口
 */
public interface AlarmCodeManager {

	/**
	 * 创建告警代码或者更新告警代码，id 为 null 时创建
	 */
	void saveOrUpdateAlarmCode(AlarmCodeInfo info);

	/**
	 * 删除告警代码
	 */
	void removeAlarmCode(String id);

	/**
	 * 全部告警代码
	 */
	Collection findAllAlarmCodes();

	/**
	 * 获取告警对象代码及建议
	 * @return List of (AlarmCodeInfo)
	 */
	List getAlarmAdvices(AlarmInfo alarm);

	/**
	 * 按告警源、代码和内容获取代码及建议
	 * @return List of (AlarmCodeInfo)
	 */
	List getAlarmAdvices(String source, String code, String content);

	/**
	 * 获取告警代码
	 */
	AlarmCodeInfo getAlarmCode(String id);

	/**
	 * 注册告警代码，维护告警源、代码和对象之间的引用关系
	 */
	void registerAlarmCodes(AlarmInfo[] alarms);
}
