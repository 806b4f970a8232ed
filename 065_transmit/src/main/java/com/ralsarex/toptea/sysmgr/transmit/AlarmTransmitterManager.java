package com.ralsarex.toptea.sysmgr.transmit;

import java.util.List;
import java.util.Map;

/**
 * 告警前转器的管理类，提供告警前转规则的添加、删除、修改、升级、降级操作
 * 每个前转器在启动的时候都要把自己的前转规则注册进来，并可以动态的更改本前转器的处理规则
 * 而前转告警的执行者是相对独立的前转器，前转器根据自己的前转功能对这些规则进行查询即可以确定如何前转一条告警
 *
 */
public interface AlarmTransmitterManager {
	/**
	 * 添加一条前转规则
	 * @param rule
	 */
	public void addRule(OutgoingRule rule);

	/**
	 * 删除一条前转规则
	 * @param ruleId
	 */
	public void removeRule(String ruleId);

	/**
	 * 更改一条前转规则
	 * @param rule
	 */
	public void updateRule(OutgoingRule rule);

	/**
	 * 升级前转规则
	 * @param ruleId
	 */
	public void upgradeRule(String ruleId);

	/**
	 * 降级一条前转规则
	 * @param ruleId
	 */
	public void degradeRule(String ruleId);
	
	/**
	 * 返回所有的前转规则
	 * @return List of OutgoingRule objects
	 */
	public List getAllRules();
	
	/**
	 * 获得一条规则
	 * @param id
	 * @return OutgoingRule object
	 */
	public OutgoingRule getRule(String id);

	/**
	 * 获得可以进行告警前转器的名字
	 * @return
	 */
	public String[] getTransmitterNames();
	
	/**
	 * 获得所有前转器的自定义参数
	 * @return
	 */
	public Map getAllCustomParameter();
	
	/**
	 * 获得工单的状态*/
	/**
	 * 工单外系统状态
	 * 0:未开始
	 * 1:启动
	 * 2:挂起
	 * 3:完成
	 */
	public String getWorkStatus(String workId);
	/**
	 * 获得接单人 
	 */
	public String getWorkToPerson(String personId);
}
