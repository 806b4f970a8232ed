package com.ralsarex.toptea.sysmgr.fm;

import java.util.List;

/**
 * 告警级别重定义规则管理接口
 */
public interface AlarmDefineManager {

	void addRule(AlarmGradeDefineInfo info);

	void modifyRule(AlarmGradeDefineInfo info);

	void deleteRule(String ruleId);

	List<AlarmGradeDefineInfo> getAllRules();

	/**
	 * 调整规则优先级
	 */
	void modifyRulePriority(String ruleId, int offset);

	/**
	 * 按重定义规则检查告警，返回修改后或原来的告警信息
	 */
	AlarmInfo checkStrategy(AlarmInfo alarmInfo, List<AlarmInfo> uniteAlarms);

	void setFm(AlarmManager fm);
}
