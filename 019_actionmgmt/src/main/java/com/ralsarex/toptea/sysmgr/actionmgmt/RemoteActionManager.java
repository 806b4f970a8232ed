package com.ralsarex.toptea.sysmgr.actionmgmt;

import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionFilter;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionLog;
import com.ralsarex.toptea.sysmgr.agent.action.ActionState;

import java.util.List;
import java.util.Map;

/**
 * <p>远程动作管理对象
 */
public interface RemoteActionManager{

    /**
	 * 执行动作
	 * @param param 动作执行所需参数
	 * @return UUID 动作实例的uuid
	 * @throws ExecuteException 
	 */
    String executeAction(Map param) throws ExecuteException;
    
    /**
     * 取消动作
     * @param uuid 动作实例ID
     * @throws RemoteActionException
     */
    void cancelAction(String uuid) throws RemoteActionException;
    
    /**
     * 动作执行结果
     * @param uuid 动作实例ID
     * @return Returns
     * @throws RemoteActionException
     */
    String getActionResult(String uuid) throws RemoteActionException;
    
    /**
     * 查询动作执行状态
     * @param uuid 动作实例ID
     * @return int 动作执行状态
     * @throws RemoteActionException
     */
    int getActionStatus(String uuid) throws RemoteActionException;
    
    /**
     * 查询动作日志
     * @param uuid 动作执行ID
     * @param flag 是否同时查询结果和步骤
     * @return ActionLog 动作执行日志实体
     */
    ActionLog findActionLogById(String uuid, boolean flag);
    
    /**
     * 更新动作日志
     * @param actionLog 动作执行日志实体
     * @throws RemoteActionException 
     */
	void updateActionLog(ActionLog actionLog) throws RemoteActionException;
	
    /**
     * 用于动作日志上传
     */
	void timerUpload();
    
	/**
	 * 根据条件查询动作日志
	 */
    List<ActionLog> findActionLogByFilter(ActionFilter filter);
    
    /**
     * 根据条件查询动作日志总数
     */
    int findActionLogCountByFilter(ActionFilter filter);
    
    /**
     * 动作步骤执行进度
     * @throws Exception
     */
    ActionState[] getActionStateList(String uuid) throws Exception;
}
