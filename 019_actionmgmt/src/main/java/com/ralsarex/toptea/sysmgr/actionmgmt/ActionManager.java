package com.ralsarex.toptea.sysmgr.actionmgmt;

import com.ralsarex.toptea.auc.User;

import java.util.List;

/**
 * 动作管理器
 */
public interface ActionManager {

	//------------------------Action Metadata-----------------------------------------------
	/**
	 * <p>在系统中加入一个ActionMetadata。
	 * 
	 * @param metadata -- 待加入的metadata
	 */
	public void addActionMetadata(ActionMetadata metadata);
	
	/**
	 * <p>从系统中移除一个ActionMetadata
	 * 
	 * @param metadataId -- 待移除的metadata ID号
	 */
	public void removeActionMetadata (String metadataId);
	
	/**
	 * <p>更新ActionMetadata
	 * 
	 * @param metadata -- 待更新的ActionMetadata
	 */
	public void updateActionMetadata (ActionMetadata metadata);
	
	/**
	 * <p>获取所有ActionMetaData.
	 * 
	 * @return 使用ActionMetadata[]数组返回，用户可以自由的将本方法返回的数组放入任意List或Enumeration中。
	 */
	public ActionMetadata[] findAllMetadata();
	
	/**
	 * <p>根据ID获取ActionMetadata
	 * 
	 * @param metadataId
	 * @return 若该ID对应的metadata不存在，返回null
	 */
	public ActionMetadata findMetadataById (String metadataId);
	
	//------------------------Action-----------------------------------------------
	/**
	 * 返回动作列表
	 * @return 一个LIST .
	 */
	public List findAllAction();
	
	/**
	 * <p>根据ID获取ActionSimpleInfo.
	 * 
	 * @param actionId -- 待获取的ActionSimpleInfo的ID.
	 * @return 对应ActionSimpleInfo.
	 */
	public ActionInfo findActionById (String actionId);
	
	/**
	 * The page/row overload returns one page. getTotalCount with the same filter gives the total,
	 * e.g. 45 matches at 20 rows make 3 pages.
	 */
	public List findAction(ActionInfoFilter filter);
	public List findAction(ActionInfoFilter filter,int page,int row);
	public Integer getTotalCount(ActionInfoFilter filter);
	//------------------------Action Rule-----------------------------------------------
	/**
	 * <p>在系统中加入一个ActionRule。
	 * 
	 * @param rule -- 待加入的rule
	 */
	public void addActionRule (ActionExecuteRule rule);
	
	/**
	 * <p>从系统中移除一个ActionRule
	 * 
	 * @param ruleId -- 待移除的rule ID号
	 */
	public int removeActionRule (String ruleId);
	
	/**
	 * <p>更新ActionRule
	 * 
	 * @param rule -- 待更新的ActionRule
	 */
	public void updateActionRule(ActionExecuteRule rule);
	
	/**
	 * <p>获取所有ActionRule.
	 * 
	 * @return 使用ActionRule[]数组返回，用户可以自由的将本方法返回的数组放入任意List或Enumeration中。
	 */
	public ActionExecuteRule[] findAllRule();
	
	/**
	 * <p>根据ID获取ActionRule
	 * 
	 * @param ruleId
	 * @return 匹配的actionrule
	 */
	public ActionExecuteRule findRuleById(String ruleId)throws ActionException;

	/**
	 * <p>根据MO判断是否有rule绑定
	 * 
	 * @param moId -- 实际的MO ID
	 * @return 判断该moId对应的manualConfirm Rule是否存在
	 */
	public boolean isBindActionRule(boolean manualConfirm,String moId,ActionExecuteRule rule);
	
	/**
	 * Returns the rules that match the fields set on the filter.
	 */
	public List findActionRuleByFilter(ActionRuleFilter filter);
	//------------------------Trigger-----------------------------------------------
	/**
	 * 获取所有触发器
	 */
	public ITrigger[] findAllTrigger();
	
	/**
	 * 根据触发器名称获取
	 * @param name
	 */
	public List findTriggerByName(String name);
	
	/**
	 * 根据触发器类型获取
	 * @param type
	 */
	public List findTriggerByType(String type);
	
	/**
	 * 根据ID获取触发器
	 * @param triggerId
	 */
	public ITrigger findTriggerById(String triggerId);
	
	/**
	 * Changes take the plain ActionTriggerInfo, while lookups return ITrigger. Each change may
	 * throw ActionException.
	 */
	public void addTrigger(ActionTriggerInfo trigger)throws ActionException;
	
	public void updateTrigger(ActionTriggerInfo trigger)throws ActionException;
	
	public void removeTrigger(String id)throws ActionException;
	
	//------------------------Action Operation-----------------------------------------------
	/**
	 * 根据执行规则ActionExecuteRule 执行Action
	 * 
	 * @param ruleId -- 待执行的 ActionExecuteRule 的ID
	 * @param operator -- 操作者
	 * @return 返回当前执行的 ActionInfo
	 * @throws ActionException -- If the operation can't be done for any reason
	 */
	public ActionInfo execActionByManual (String ruleId, String operator) throws ActionException;
	
	/**
	 * 触发 ActionExecuteRule.
	 * 
	 * @param ruleId -- 待触发的 ruleId
	 * @param operator -- 操作者
	 * @param user -- 对象
	 * @return 返回当前执行的 ActionInfo
	 * @throws ActionException -- If the operation can't be done for any reason
	 */
	public ActionInfo triggerRuleByManual(String ruleId, String operator, User user)throws ActionException;
	
		
	//------------------------StatusReport-----------------------------------------------
	/**
     * 统计总记录数目
     * 
     */
    public int countTable(Class clazz);
    
    /**
     * 将GBK编码的字符串转成byte[]，再将byte[]转换为16进制的字符串。
     */
    public String ChineseToBytesString(String text);
    /**
     * 将16进制的字符串转换为byte[]，再将byte[]解码为GBK编码的字符串。
     */
    public String bytesToChineseString(String text);
    

}//ActionManager
