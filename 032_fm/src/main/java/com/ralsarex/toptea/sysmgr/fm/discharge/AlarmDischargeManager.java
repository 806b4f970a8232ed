package com.ralsarex.toptea.sysmgr.fm.discharge;

import com.ralsarex.toptea.sysmgr.fm.util.OperationResult;

import java.util.List;

/**
 * 告警清除管理器接口。
 * 
 *
 */
public interface AlarmDischargeManager {
	
	/**
	 * 得到所有的告警清除规则。
	 * @return所有的告警清除规则。
	 */
	public List<AlarmDischargeRule> getAllAlarmDischargeRules();
	
	/**
	 * 根据主键ID得到告警清除规则。
	 * @param ruleId 告警清除规则主键ID。
	 * @return 相匹配的告警清除规则。
	 */
	public AlarmDischargeRule getAlarmDischargeRuleById(String ruleId);

	/**
	 * 创建告警清除规则。
	 * @param rule 需要创建的的告警清除规则。
	 * @return 创建操作的操作结果。
	 */
	public OperationResult createAlarmDischargeRule(AlarmDischargeRule rule);
	
	/**
	 * 修改告警清除规则。
	 * @param rule 需要修改的的告警清除规则。
	 * @return 修改的操作结果。
	 */
	public OperationResult modifyAlarmDischargeRule(AlarmDischargeRule rule);
	
	/**
	 * 根据规则标识删除告警清除规则。
	 * @param ruleId 告警清除规则标识。
	 * @return 删除的操作结果。
	 */
	public OperationResult removeAlarmDischargeRule(String ruleId);
	
	/**
	 * 清除所有的告警信息。
	 * @param rule 告警过滤规则。
	 */
	public void dischargeAlarm(AlarmDischargeRule rule);

	
}
