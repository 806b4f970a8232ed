package com.ralsarex.toptea.sysmgr.cm.state;

import java.util.List;
import java.util.Map;

/**
 * Service for MO state rules and predefined rule sets. The scheduled tasks each call one method
 * here: deleteStateRuleByNotExistMo, doStateCheck, and clearCache with the value of getCacheHour.
 * These methods are therefore called repeatedly from scheduler threads. getStateRulesByMo returns
 * only the rules on the given node, not those on its children. The nexted flag for delete and
 * enable is passed as a String, not a boolean.
 */
public interface MoStateManager {
	/**
	 * 获取节点上的状态规则，不包括子层状态规则
	 * 
	 * @param resource_id
	 * @return
	 */
	public List<MoStateRule> getStateRulesByMo(String resource_id);

	/**
	 * 按规则id获取状态规则
	 * 
	 * @param id
	 * @return
	 */
	public List<MoStateRule> getStateRulesBySid(String id);

	/**
	 * 按工单获取状态规则
	 * 
	 * @param works
	 * @return
	 */
	public List<MoStateRule> getStateRulesByWorkId(String works);

	/**
	 * 按查询条件分页获取状态规则
	 * 
	 * @param filter
	 * @param startIndex
	 * @param limit
	 * @return
	 */
	public List<MoStateRule> getStateRulesByFilter(MoStateRuleFilter filter,
			int startIndex, int limit);

	/**
	 * 按查询条件获取状态规则条数
	 * 
	 * @param filter
	 * @return
	 */
	public long countStateRulesByFilter(MoStateRuleFilter filter);

	/**
	 * 根据id获取状态规则
	 * 
	 * @param id
	 * @return
	 */
	public MoStateRule getStateRuleById(String id);

	/**
	 * 更新MO状态
	 * 
	 * @param ruleList
	 * @return
	 */
	public int[] updateMoState(List<MoStateRule> ruleList);

	/**
	 * 增加状态规则
	 * 
	 * @param rule
	 * @return
	 */
	public OperationResult addStateRule(MoStateRule rule);

	/**
	 * 修改状态规则
	 * 
	 * @param rule
	 * @return
	 */
	public OperationResult modifyStateRule(MoStateRule rule);

	/**
	 * 删除状态规则
	 * 
	 * @param id
	 * @param nexted
	 *            if delete nexted rules
	 * @return
	 */
	public OperationResult deleteStateRule(String id, String nexted);

	/**
	 * 批量删除状态规则
	 * 
	 * @param idAll
	 * @param nexted
	 *            if delete nexted rules
	 * @return
	 */
	public OperationResult batchDeleteStateRule(String idAll, String nexted);

	/**
	 * 启用禁用状态规则
	 * 
	 * @param idAll
	 * @param enabled
	 * @param nexted
	 *            if handle nexted rules
	 * @return
	 */
	public OperationResult enableStateRule(String idAll, boolean enabled,
			String nexted);

	/**
	 * 周期检查规则状态
	 */
	public void doStateCheck();

	/**
	 * 清理接口定义时间内未执行的查询规则缓存
	 * 
	 * @param hour
	 */
	public void clearCache(int hour);

	/**
	 * 清理不存在的mo的状态规则
	 */
	public void deleteStateRuleByNotExistMo();

	/**
	 * 更新状态规则路径
	 */
	public void refreshStateRulePath();

	/**
	 * 获取自动清理缓存时间
	 * 
	 * @return
	 */
	public int getCacheHour();

	/**
	 * 按设备ID获取设备状态信息
	 * 
	 * @param moId
	 * @return
	 */
	public Map<String, String> getMoStateInfo(String moId);

	/**
	 * 按设备ID获取多个设备状态信息
	 * 
	 * @param moIds
	 * @return
	 */
	public List<Map<String, String>> getMosStateInfo(String[] moIds);

	/**
	 * 按设备ID获取设备间接状态信息
	 * 
	 * @param moId
	 * @param checkSuper
	 * @param checkSub
	 * @param checkRef
	 * @return
	 */
	public List<Map<String, String>> getRefMoStateInfo(String moId,
			boolean checkSuper, boolean checkSub, boolean checkRef);

	/**
	 * 根据id获取预定义规则集
	 * 
	 * @param id
	 * @return
	 */
	public MoSet getMoSetById(String id);

	/**
	 * 获取所有的预定义规则集
	 * 
	 * @return
	 */
	public List<MoSet> getAllMoSet();

	/**
	 * 增加或更新预定义规则集
	 * 
	 * @param moSet
	 */
	public OperationResult saveMoSet(MoSet moSet);

	/**
	 * 删除预定义规则集
	 * 
	 * @param id
	 */
	public OperationResult deleteMoSet(String id);
}
