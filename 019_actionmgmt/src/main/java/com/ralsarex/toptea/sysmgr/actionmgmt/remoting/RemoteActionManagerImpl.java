/*
 * Tracks remote actions sent to agents. executeAction turns a parameter map into an ActionLog,
 * stores it through ActionDao and in an in-memory map keyed by action id, then hands an
 * ActionOrder to the send queue. In synchronous mode the caller polls that map every 500 ms until
 * the cached record reaches status 3 or above, or the timeout passes; the other modes return the
 * id at once. Cancel, status and result queries read the cache first and fall back to the DAO. A
 * periodic timerUpload pass evicts finished records and requeues failed uploads under the same
 * write lock that guards the map's other writes.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.remoting;

import com.ralsarex.toptea.sysmgr.actionmgmt.ExecuteException;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionException;
import com.ralsarex.toptea.sysmgr.actionmgmt.RemoteActionManager;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionDao;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionFilter;
import com.ralsarex.toptea.sysmgr.actionmgmt.dao.ActionLog;
import com.ralsarex.toptea.sysmgr.actionmgmt.util.LogUtil;
import com.ralsarex.toptea.util.StringUtil;
import com.ralsarex.toptea.sysmgr.agent.Agent;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Parameter;
import com.ralsarex.toptea.sysmgr.agent.action.ActionOrder;
import com.ralsarex.toptea.sysmgr.agent.action.ActionState;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;

public class RemoteActionManagerImpl implements RemoteActionManager{
    private Log logger = LogFactory.getLog(RemoteActionManagerImpl.class);

    /**
     * Persistence for action records; every create and update is written here before the cache is
     * touched, and lookups fall back to it on a cache miss.
     */
    private ActionDao actionDao;

    /**
     * Receives each ActionOrder built by executeAction through publishAction; the order's serial
     * number is the action id that callers later poll or cancel by.
     */
    private ActionQueue queueThread; // 消息队列，用于发送消息

    /**
     * Resolves agent and gateway handles by resource or client id, and template information by
     * template id.
     */
    private AgentManager agentManager; // 管理Agent的对象

    /**
     * Gets a record back when timerUpload finds an asynchronous result whose upload failed and
     * which still passes the retry and age limits in checkUpload.
     */
    private UploadQueue uploadQueue; // 消息队列，用于重发数据
    
    /**
     * Timeout in seconds as a numeric string; used when the caller's timeout is null or empty, and
     * also passed to the DAO when the cache is reloaded.
     */
    private String defaultTimeout;

    /**
     * Parsed in checkUpload on every call; null counts as zero hours, so any record whose end time
     * is not in the future is then marked as an upload timeout.
     */
    private String uploadTimeout; // 数据上发的超时时长，单位为小时，超过维护期限后不再发送
    
    /**
     * Upper bound in seconds for a synchronous wait; the effective wait is the smaller of this and
     * the order's own timeout, and a value that does not parse falls back to 3600.
     */
    private String maxTimeout = "3600"; // 最大超时时长是1小时

    /**
     * The polling loop in publishAction reads records from here, so a record put by
     * updateActionLog is seen by a waiting caller on its next poll.
     */
    private Map<String, ActionLog> actionLogMap = Collections
            .synchronizedMap(new HashMap<String, ActionLog>()); // 缓存已经完成了的动作，如果actionlog状态已经是完成，可以被清理

    /**
     * Taken by puts and removes on the cache and by the whole timerUpload scan; it is reentrant,
     * so timerUpload can call removeActionLog and updateActionLog, which take it again, without
     * blocking itself. Reads do not take it and rely on the synchronized map.
     */
    private ReadWriteLock actionLock = new ReentrantReadWriteLock(false);

    public void setActionDao(ActionDao actionDao) {
        this.actionDao = actionDao;
    }

    public void setQueueThread(ActionQueue queueThread) {
        this.queueThread = queueThread;
    }

    public void setAgentManager(AgentManager agentManager) {
        this.agentManager = agentManager;
    }

    public void setUploadQueue(UploadQueue uploadQueue) {
        this.uploadQueue = uploadQueue;
    }

    public void setDefaultTimeout(String defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    public void setUploadTimeout(String uploadTimeout) {
        this.uploadTimeout = uploadTimeout;
    }

    public void setMaxTimeout(String maxTimeout) {
        this.maxTimeout = maxTimeout;
    }

    /**
     * 启动时，加载缓存数据
     */
    public void init() {
        // Fills the cache from the DAO, so the records it returns are available to lookups and to
        // timerUpload.
        loadUploadData();
    }

    /**
     * 提取需要上发的数据
     */
    @SuppressWarnings("unchecked")
    private void loadUploadData() {
        try {
            // The map is recreated if null; any failure during the load is logged and swallowed,
            // leaving the cache with whatever was put before the error.
            if (actionLogMap == null) {
                actionLogMap = Collections
                        .synchronizedMap(new HashMap<String, ActionLog>());
            }
            List<ActionLog> actionList = actionDao
                    .loadUploaData(defaultTimeout);
            if (actionList != null) {
                for (ActionLog actionLog : actionList) {
                    actionLogMap.put(actionLog.getId(), actionLog);
                }
            }
        } catch (Exception e) {
            logger.error("加载数据失败");
            e.printStackTrace();
        }

    }

    /**
     * 根据索引号取消动作操作
     * 
     * @param serialNo
     *            动作索引号
     * @throws RemoteActionException
     */
    public void cancelAction(String serialNo) throws RemoteActionException{
        if (serialNo == null) {
            logger.error("取消动作失败,动作索引号不能为空");
            throw new RemoteActionException("取消动作失败,动作索引号不能为空");
        }
        // 根据动作索引取得动作记录ActionLog
        ActionLog actionLog = this.findActionLogById(serialNo, true);
        // The record is looked up cache first, so the object cancelled here is the same one a
        // synchronous caller may be polling.
        if (actionLog == null) {
            logger.error("取消动作失败,没有找到动作记录:" + actionLog);
            throw new RemoteActionException("取消动作失败,没有找到动作记录:" + actionLog);
        }
        // 判断动作是否已执行结束，已结束的动作不能取消
        int status = actionLog.getStatus();
        // Status 3 and above counts as finished, matching the checks in publishAction and
        // timerUpload.
        if (status >= 3) {
            logger.error("取消动作失败,动作已执行结束:" + actionLog);
            throw new RemoteActionException("取消动作失败,动作已执行结束:" + actionLog);
        }
        String resourceId = actionLog.getResourceId();
        // 根据actionLog记录获得agent的连接句柄
        Agent agent = agentManager.getAgentHandle(resourceId);
        // A missing agent ends the call before the try block, so no cancel audit entry is written
        // in that case.
        if(agent==null){
        	throw new RemoteActionException("主机("+resourceId+")没有安装Agent");
        }
        // Starts as success and is switched in the catch, so the finally block records the real
        // outcome.
        int logResult = LogUtil.RESULT_SUCCESS;
        try {
            // 调用远程动作管理处理器接口取消动作
            int cancelStatus = -1;
            if (agent!=null) {
                cancelStatus = agent.cancelAction(serialNo);
            }
            // 返回值为成功时，将动作状态置为取消
            if (cancelStatus == RomoteConstants.ACTION_CANCEL_SUCCESS) {
                // A confirmed cancel is stored with the failure status and a fixed detail text;
                // updateActionLog writes it to the database and replaces the cached copy.
                actionLog.setStatus(RomoteConstants.ACTION_STATUS_FAIL);
                actionLog.setStatusDetail("动作被取消");
                // 更新actionLog的缓存和数据库
                updateActionLog(actionLog);
            } else {
                // This exception is caught by the catch below and wrapped again, so callers get a
                // RemoteActionException carrying the agent's code as its cause, and the audit
                // entry is marked failed.
                throw new RemoteActionException("动作取消失败,错误编码:"
                        + cancelStatus);
            }

        } catch (Exception e) {
            logResult = LogUtil.RESULT_FAILED;
            throw new RemoteActionException(e);
        } finally {
            // 记取消动作的日志
            LogUtil
                    .log(LogUtil.OID_DC, actionLog.getId(), actionLog.getName(),
                            LogUtil.OPER_TYPE_EXECUTE, logResult, "取消动作");
        }

    }

    /**
     * 启动动作
     * 
     * @param infoMap
     *            动作参数
     * @return 返回值：当returnType为0或2时，返回值是动作index；
     *         其他情况下等待动作执行完成，返回值是动作执行结果
     * @throws ExecuteException
     */
    @SuppressWarnings("unchecked")
    public String executeAction(Map infoMap) throws ExecuteException {
        if (logger.isDebugEnabled()) {
            logger.debug(" invoked in executeAction(Map infoMap).");
        }
        // 入参验证

        if (infoMap == null || infoMap.size() == 0) {
            logger.error("执行动作，信息参数不能为空");
            throw new RemoteActionException("执行动作，信息参数不能为空");
        }
        // 读取变量
        String resourceId = (String) infoMap.get("resourceId");
        // Every field is read by a fixed key, including the spellings paramters and callBackConf;
        // an absent key just yields null.
        List<Parameter> params = (List<Parameter>) infoMap
                .get("paramters");
        String script = (String) infoMap.get("script");
        String creator = (String) infoMap.get("creator");
        Document callbackConf = (Document) infoMap
                .get("callBackConf");
        String actionName = (String) infoMap.get("actionName");
        String ip = (String) infoMap.get("actionIp");
        // 动作超时时长，单位为秒
        String timeout = (String) infoMap.get("timeout");
        String actionTypeStr = (String) infoMap.get("actionType");
        // 按照动作模板执行，还是直接执行，exist代表按照动作模板执行
        String templateId = (String) infoMap.get("templateId");
        // MQ消息队列的topic
        String topic = (String) infoMap.get("topic");

        String beanId=null;
        // 当模板id不为空的情况下，根据templateId，获取beanId
        if (templateId != null) {
            // Template path: the caller's actionName and actionType are overwritten from the
            // template, and the bean id is the template's bean id with Deployer replaced by
            // Invoker.
            Information templateInfo = agentManager
                    .getActionInfo(templateId);
            if (templateInfo == null) {
                logger.error("模板:" + templateId + "不存在");
                throw new RemoteActionException("模板:" + templateId + "不存在");
            }
            // 根据动作模板的数据，填充动作部分的数据
            actionName = templateInfo.getName();
            actionTypeStr = RomoteConstants.ACTION_RUNTYPE_EXIST;
            beanId = templateInfo.getBeanId();
            beanId= StringUtil.replace(beanId,"Deployer","Invoker");
        } else {
            // 当模板ID为空的情况下，其它数据自己填写
            if (script == null || actionTypeStr == null) {
                // Direct path requires both script and actionType; the numeric actionType is
                // mapped to a bean id by ActionType.
                throw new RemoteActionException("执行动作" + actionName
                        + "不存在，数据不完整");
            }
            try{       
                beanId = ActionType.getBeanId(Integer.valueOf(actionTypeStr));
            }catch (NumberFormatException nfe) {
                throw new RemoteActionException(
                        "执行动作" + actionName
                                + "异常，参数actionType不数字:" + actionTypeStr);
            }
               
        }
        // 超时时长为空时采用默认超时时长
        if (timeout == null || "".equals(timeout)) {
            // Example: timeout null or empty with defaultTimeout "300" gives 300 seconds; the
            // value must still parse as an integer at setTimeout below.
            timeout = defaultTimeout;
            logger
                    .debug("传入的参数timeout为空，采用默认超时时长defaultTimeout:"
                            + defaultTimeout);
        }

        // 创建日志记录
        if (logger.isDebugEnabled()) {
            logger.debug("执行动作:" + actionName + ",创建日志记录");
        }

        // New record with the creator, the current time and 1; an id is generated only if the
        // constructor left it null, giving ACT_ followed by a UUID.
        ActionLog actionLog = new ActionLog(creator, new Timestamp(System
                .currentTimeMillis()), 1);
        String id = actionLog.getId();
        if (id == null) {
            id = "ACT_" + StringUtil.createUUID();
            actionLog.setId(id);
        }
        // Integer.valueOf here and for the timeout below throws NumberFormatException on
        // non-numeric text; this happens before createActionLog, so in that case nothing is stored
        // or queued.
        actionLog.setActionType(Integer.valueOf(actionTypeStr));
        actionLog.setCallBackConf(callbackConf);
        actionLog.setIp(ip);
        actionLog.setParameters(params);
        actionLog.setResourceId(resourceId);
        actionLog.setScript(script);
        actionLog.setTimeout(Integer.valueOf(timeout));
        actionLog.setName(actionName);
        actionLog.setTemplateId(templateId);
        // 向数据库插入日志,
        createActionLog(actionLog);
        // 放入动作工单
        String actionId = actionLog.getId();

        // The order carries the action id as its serial number, which is the key publishAction
        // polls the cache with; template id and parameters go in directly, the rest as named
        // parameters.
        ActionOrder actionOrder = new ActionOrder(templateId, params, actionId);
        actionOrder.setParameter("beanId", beanId);
        actionOrder.setParameter("script", script);
        actionOrder.setParameter("timeout", timeout);
        actionOrder.setParameter("resourceId", resourceId);
        actionOrder.setParameter("actionName", actionName);
        actionOrder.setTopicId(topic);
        // The wait mode comes from the record's return type, not from the input map.
        return publishAction(actionOrder, actionLog.getReturnType());
    }

    /**
     * 缺省为同步方式
     * 
     * @param order
     * @param mode
     * @return
     */
    private String publishAction(ActionOrder order, int mode) {
        // 利用信息队列发送动作
        if (logger.isDebugEnabled()) {
            logger.debug("动作工单添加队列:" + order.getSerialNo());
        }

        // Queued before the mode check, so the order is sent whatever the mode; only the waiting
        // differs.
        queueThread.addQueue(order);
        if (logger.isDebugEnabled()) {
            logger.debug("添加到消息队列，完成。。。action mode=[" + mode
                    + "],and ActionOrder serialNo=[" + order.getSerialNo()
                    + "]");
        }
        String actionId = order.getSerialNo();
        if ((mode == RomoteConstants.ACTION_ISRETURN_ASYNC_MODE)
                || (mode == RomoteConstants.ACTION_ISRETURN_NO)) {
            // 模式为0或2时，直接返回actionId
            return actionId;
        } else {
            //begin:同步方式，实现同步功能，进入忙等待
            boolean flag = false;
            String result = null;
            ActionLog actionLog;
            // Fallbacks used when parsing fails: 3600 seconds both for the configured cap and for
            // the order's timeout.
            long maxExecTimeout = 3600L;
            try
            {
                maxExecTimeout = Integer.valueOf(this.maxTimeout).intValue();
            }
            catch (Exception e)
            {
                logger.error("配置中的最大超时时长maxTimeout设置错误，使用默认最大超时时长"+maxExecTimeout+"秒,请检查配置maxTimeout:"+this.maxTimeout);

            }
            //从动作的timeout中取得，处理超时时长
            String sTimeout=order.getParameter("timeout"); 
            long tmpTimeout=3600L;
            try
            {
                tmpTimeout = Integer.valueOf(sTimeout).intValue();
            }
            catch (Exception e)
            {
                logger.error("传入的参数中的超时时长timeout格式错误:"+sTimeout);
            }
            
            // Example: maxTimeout "3600" and order timeout "120" give min(3600, 120) = 120
            // seconds, which becomes 120000 ms.
            maxExecTimeout =(maxExecTimeout<tmpTimeout)?maxExecTimeout:tmpTimeout;
            maxExecTimeout = maxExecTimeout * 1000L;	//毫秒为单位。

            // 忙等待超过动作最大执行时长，依然没有结束的话，视为失败
            int count = 0;
            // Polls every 500 ms; the timeout fires once 500 times the number of sleeps exceeds
            // the limit, so with 120000 ms the 241st sleep (120500 ms) ends the wait.
            long timep = 500;
            while (true) {
            	flag = false;
                // 根据order的serilNo（actionId），查找actionLog
                actionLog = actionLogMap.get(actionId);
                // A missing record does not end the loop; the call keeps waiting until the
                // timeout.
                if(actionLog==null){
                	logger.error("actionLog==null,怎么可能?actionId=["+actionId+"]");
                }
                // 如果执行完成，退出忙等待
                if (actionLog != null
                        && actionLog.getStatus() >= 3) {
                    // Success reads the result and marks the upload as done, which lets
                    // timerUpload evict this synchronous record; any other finished status becomes
                    // an ExecuteException carrying the status detail.
                    flag = true;
                    if (actionLog.getStatus() == RomoteConstants.ACTION_STATUS_SUCCESS) {
                        result = actionLog.getResult();
                        // 更新日志状态
                        actionLog
                                .setReponseStatus(RomoteConstants.ACTION_UPLOAD_SUCCESS);

                        Date date = new Date(System.currentTimeMillis());
                        DateFormat format = StringUtil.getDateFormatter();
                        String time = format.format(date);
                        actionLog.setResponseDetail("数据于:" + time + "正确返回");
                        // 更新数据
                        updateActionLog(actionLog);
                    } else {
                        throw new ExecuteException("动作执行失败:"
                                + actionLog.getStatusDetail());
                    }
                }

                if (!flag) {
                    // 没有结束执行
                    try {
                        // An interrupt restores the thread's interrupt status and ends the wait
                        // with an exception.
                        Thread.sleep(timep);
                        // Elapsed time is estimated from the sleep count rather than the clock, so
                        // time spent outside the sleep is not counted.
                        count = count+1;
                        // 超时后以异常方式退出，actionLog为空时同样处理
                        if (timep * count > maxExecTimeout
                                && (actionLog == null || actionLog.getStatus() != RomoteConstants.ACTION_STATUS_SUCCESS)) {
                            throw new ExecuteException("动作执行超时，动作已经执行"
                                    + maxExecTimeout + "毫秒未返回结果");
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new ExecuteException("动作等待被中断:" + actionId);
                    }
                } else {
                    break;
                }
            }

            //end:同步方式，实现同步功能，进入忙等待
            
            
            // 记执行动作的结束
            LogUtil.log(LogUtil.OID_DA, actionLog.getId(), actionLog.getName(),
                    LogUtil.OPER_TYPE_EXECUTE, LogUtil.RESULT_SUCCESS, "执行动作");
            // Only this path reaches the success audit entry above, since failures, timeouts and
            // interrupts leave by exception.
            return result;
        }

    }

    /**
     * 通过索引号取得动作的结果
     * 
     * @param serialNo
     * @return
     * @throws RemoteActionException
     */
    public String getActionResult(String serialNo) throws RemoteActionException {
        if (serialNo == null) {
            logger.error("获取动作结果失败，索引号为空");
            throw new RemoteActionException("获取动作结果失败，索引号为空");

        }
        // 取得动作记录
        ActionLog actionLog = this.findActionLogById(serialNo, true);
        if (actionLog == null) {
            logger.error("获取动作结果失败,没有找到动作记录:" + actionLog);
            throw new RemoteActionException("获取动作结果失败,没有找到动作记录:" + actionLog);
        }
        // 转换为xml
        String result = RemoteUpload.getCallBackResultXml(actionLog);
        // 记动作的查询日志
        LogUtil.log(LogUtil.OID_DC, actionLog.getId(), actionLog.getName(),
                LogUtil.OPER_TYPE_QUERY, LogUtil.RESULT_SUCCESS, "查询动作");
        // findActionLogById has already written a query audit entry, so each call records two.
        return result;
    }

    /**
     * 通过索引号查询动作状态
     * 
     * @param serialNo
     *            索引号
     * @return 返回动作状态
     * @throws RemoteActionException
     */
    public int getActionStatus(String serialNo) throws RemoteActionException {
        if (serialNo == null) {
            logger.error("获取动作状态失败，索引号为空");
            throw new RemoteActionException("获取动作状态失败，索引号为空");

        }
        // 取得动作记录
        ActionLog actionLog = this.findActionLogById(serialNo, true);
        if (actionLog == null) {
            logger.error("获取动作状态失败,没有找到动作记录:" + actionLog);
            throw new RemoteActionException("获取动作状态失败,没有找到动作记录:" + actionLog);
        }
        // 返回动作状态
        int status = actionLog.getStatus();
        // 记动作的查询日志
        LogUtil.log(LogUtil.OID_DC, actionLog.getId(), actionLog.getName(),
                LogUtil.OPER_TYPE_QUERY, LogUtil.RESULT_SUCCESS, "查询动作状态");
        // The status comes from the cached copy when one exists, which is the object
        // updateActionLog last put there.
        return status;
    }

    /**
     * 创建动作记录
     * 
     * @param actionLog
     * @throws RemoteActionException
     *             动作记录为空,入库失败
     */
    public void createActionLog(ActionLog actionLog)
            throws RemoteActionException {
        if (logger.isDebugEnabled()) {
            logger.debug("创建动作记录");
        }

        if (actionLog == null) {
            logger.error("添加动作失败，动作记录不能为空");
            throw new RemoteActionException("添加动作失败，动作记录不能为空");
        }
        long startTime = System.currentTimeMillis();
        // 调用dao数据库操作，插入日志
        actionDao.addActionLog(actionLog);
        // The database insert comes first; if it throws, the record never reaches the cache and
        // executeAction never queues the order.
        actionLock.writeLock().lock();
        // 放入缓存
        actionLogMap.put(actionLog.getId(), actionLog);
        actionLock.writeLock().unlock();
        long endTime = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("入库时长:" + (endTime - startTime));
        }
    }

    /**
     * 通过动作id查询动作记录
     * 
     * @param id
     * @param fromCache
     *            是否先从缓存中查找
     * @return
     */
    public ActionLog findActionLogById(String id, boolean fromCache) {
        if (logger.isDebugEnabled()) {
            logger.debug("查找动作记录：" + id);
        }

        if (id == null) {
            logger.error("查找动作失败，动作id为空");
            throw new RemoteActionException("查找动作失败，动作id为空");
        }
        ActionLog actionLog = null;
        // With fromCache false the DAO is always queried; with true a cache miss also falls
        // through to the DAO, and a record found there is not put into the cache.
        if (fromCache) {
            actionLog = actionLogMap.get(id);
        }
        if (actionLog == null) {
            actionLog = actionDao.queryActionLogById(id);
        }
        // 记动作的查询日志
        if (actionLog != null) {
            // Every successful lookup writes an audit entry, including those made inside cancel,
            // status and result queries.
            LogUtil.log(LogUtil.OID_DC, actionLog.getId(), actionLog.getName(),
                    LogUtil.OPER_TYPE_QUERY, LogUtil.RESULT_SUCCESS, "查询动作");
        }
        return actionLog;
    }

    /**
     * 根据actionLog的对象，更新actionLog的内容
     * 
     * @param actionLog
     * @throws RemoteActionException
     *             空指针异常，更新失败
     */
    public void updateActionLog(ActionLog actionLog)
            throws RemoteActionException {
        if (logger.isDebugEnabled()) {
            logger.debug("更新动作记录:" + actionLog.getId());
        }
        if (actionLog == null) {
            logger.error("更新动作失败");
            throw new RemoteActionException("更新动作失败，动作记录为空");
        }
        // The database update precedes the cache put; the put replaces the cached object, which a
        // waiting publishAction loop then reads on its next poll.
        actionDao.updateAction(actionLog);

        actionLock.writeLock().lock();
        actionLogMap.put(actionLog.getId(), actionLog);
        actionLock.writeLock().unlock();

    }

    public void updateActionLog(ActionLog actionLog, boolean synDataBase)
            throws RemoteActionException {

    }

    /**
     * 清除缓存内的记录
     * 
     * @param id
     */
    public void removeActionLog(String id) {
        if (logger.isDebugEnabled()) {
            logger.debug("清除缓存记录：" + id);
        }
        actionLock.writeLock().lock();
        // Removing an id that is not cached does nothing.
        if (this.actionLogMap.containsKey(id)) {
            actionLogMap.remove(id);
        }
        actionLock.writeLock().unlock();

    }

    /**
     * 定时处理重发缓存数据和更新过期数据
     */
    public void timerUpload() {
        if (logger.isDebugEnabled()) {
            logger.debug("定时处理缓存数据");
        }
        // 遍历缓存数据,需要同步
        actionLock.writeLock().lock();
        // Holding the write lock for the whole scan keeps cache writes from other threads out
        // until the pass ends.
        try {
            Iterator it = actionLogMap.values().iterator();
            while (it.hasNext()) {
                ActionLog actionLog = (ActionLog) it.next();
                // 数据状态、数据上传返回状态、数据返回类型
                int status = actionLog.getStatus();
                int reponseStatus = actionLog.getReponseStatus();
                int isReturn = actionLog.getReturnType();
                // 状态没有结束的不进入上发状态
                if (status < 3) {
                    // Unfinished records stay cached untouched.
                    continue;
                }
                // 返回类型为0，删除缓存
                if (isReturn == RomoteConstants.ACTION_ISRETURN_NO) {
                    // No-return records are dropped as soon as they finish; the iterator removes
                    // the entry, so removeActionLog then finds nothing left to remove.
                    it.remove();
                    this.removeActionLog(actionLog.getId());
                    continue;
                }
                // 返回类型为1且数据已上发成功，删除缓存
                else if (isReturn == RomoteConstants.ACTION_ISRETURN_SYNC_MODE
                        && reponseStatus >= RomoteConstants.ACTION_UPLOAD_SUCCESS) {
                    // Synchronous records leave once publishAction has marked them uploaded;
                    // synchronous records not yet marked stay cached.
                    it.remove();
                    this.removeActionLog(actionLog.getId());
                } else if (isReturn == RomoteConstants.ACTION_ISRETURN_ASYNC_MODE) {
                    // 判断数据期限
                    if (reponseStatus >= RomoteConstants.ACTION_UPLOAD_SUCCESS) {
                        // 请求已经成功，或数据期限
                        it.remove();
                        this.removeActionLog(actionLog.getId());
                    } else if (reponseStatus == RomoteConstants.ACTION_UPLOAD_FAIL) {
                        // 发送失败，重发数据
                        actionLog.increaseRetry();
                        // 判断超时和重试次数
                        if (checkUpload(actionLog)) {
                            // 满足条件，重发数据
                            if (logger.isDebugEnabled()) {
                                logger.debug("第" + actionLog.getHaveRetry()
                                        + "次重发数据：" + actionLog.getId());
                            }
                            // Requeued only when checkUpload allows it; checkUpload may instead
                            // set the upload timeout status and append a reason to the detail.
                            this.uploadQueue.addQueue(actionLog);
                        }
                        // Runs whether or not the record was requeued, saving the raised retry
                        // count and any timeout status; its map put replaces the value of an
                        // existing key, which leaves the map's structure unchanged during the
                        // iteration.
                        this.updateActionLog(actionLog);
                    }
                }
            }
        } finally {
            actionLock.writeLock().unlock();
        }

    }

    /**
     * 根据动作过滤器参数，查询动作记录
     * 
     * @param filter
     * @return 动作记录列表
     * @throws RemoteActionException
     */
    public List<ActionLog> findActionLogByFilter(ActionFilter filter) {
        // A null filter yields null here, whereas findActionLogCountByFilter throws for the same
        // input.
        if (filter == null) {
            return null;
        }
        try {
            return actionDao.queryActionLogByfilter(filter);

        } catch (Exception e) {
            // DAO failures reach callers wrapped in RemoteActionException.
            throw new RemoteActionException(e);
        }

    }

    /**
     * Decides whether a failed asynchronous upload may be sent again. It returns false when the
     * record is already uploaded, and also when the retry count or the age since its end time
     * passes its limit; in those two cases it also sets the timeout status and appends a reason to
     * the response detail.
     */
    private boolean checkUpload(ActionLog actionLog) {
        int responseStatus = actionLog.getReponseStatus();
        int returnTime = actionLog.getReturnTime();
        int retryTime = actionLog.getHaveRetry();
        int timeout = this.uploadTimeout == null ? 0 : Integer
                .valueOf(this.uploadTimeout);
        Timestamp endTime = actionLog.getEndTime();
        if (responseStatus >= RomoteConstants.ACTION_UPLOAD_SUCCESS) {
            return false;
        } else {
            // 重试次数是否超过
            if (returnTime != 0 && retryTime > returnTime) {
                // Example: with returnTime 3 the record passes while the retry count is 3 or less
                // and is marked timed out at 4; a returnTime of 0 turns this limit off.
                actionLog.setReponseStatus(RomoteConstants.ACTION_UPLOAD_TIMEOUT);
                actionLog.setResponseDetail(actionLog.getResponseDetail()
                        + "\n重试次数超过：" + returnTime + ",发送失败");
                return false;
            }
            // 时长差是否超过

            long intervalTime = System.currentTimeMillis() - endTime.getTime();
            // Example: uploadTimeout "24" gives 24*60*60*1000 = 86400000 ms, so a record that
            // ended 25 hours ago is marked timed out; the last factor is long, so the millisecond
            // product is computed in long.
            if (intervalTime >= timeout * 60 * 60 * 1000L) {
                actionLog.setReponseStatus(RomoteConstants.ACTION_UPLOAD_TIMEOUT);
                actionLog.setResponseDetail(actionLog.getResponseDetail()
                        + "\n数据上发时间超过：" + uploadTimeout + "小时,发送失败");
                return false;
            }
            return true;
        }
    }

    /**
     * 根据过滤器参数，查询动作记录数
     * 
     * @param filter
     * @return
     * @throws RemoteActionException
     *             过滤条件为空
     */
    public int findActionLogCountByFilter(ActionFilter filter) {
        if (filter == null) {
            throw new RemoteActionException("过滤条件为null");
        }
        return actionDao.queryActionLogCountByFilter(filter);
    }

    /**
     * Agent handles take precedence: if both exist, the agent's own list is returned and the
     * gateway path is skipped.
     */
    public ActionState[] getActionStateList(String clientId) throws Exception {
        Agent agent = this.agentManager.getAgentHandle(clientId);
        Gateway gateway = agentManager.getGatewayHandle(clientId);
        if (agent == null && gateway == null) {
            throw new Exception("没有找到：" + clientId + "客户端");
        }

        ActionState[] actionStateArray = null;
        if (agent != null) {
            actionStateArray = agent.getActionStateList();
        } else if (gateway != null) {
            actionStateArray = getGatewayActionStateList(clientId);
        }

        return actionStateArray;

    }

    /**
     * 获取网关设备的当前执行动作状态
     * 
     * @param clientId
     * @return
     */
    private ActionState[] getGatewayActionStateList(String clientId)
            throws Exception {
        // The gateway is looked up again by client id, so this method also works when called on
        // its own.
        Gateway gateway = this.agentManager.getGatewayHandle(clientId);
        if (gateway == null) {
            throw new Exception("没有找到：" + clientId + "客户端");
        }
        // The client id is turned into a host id, and stored records for that resource are queried
        // with statusRight set to 3.
        String resoureseId = gateway.getHostId(clientId);
        ActionFilter filter = new ActionFilter();
        filter.setResourceId(resoureseId);
        filter.setStatusRight(3);
        List<ActionLog> actionLogList = actionDao.queryActionLogByfilter(filter);
        List<ActionState> actionStateList = new ArrayList<ActionState>();
        ActionState[] actionStateArray = null;
        if (actionLogList != null) {
            for (ActionLog actionLog : actionLogList) {
                ActionState actionState = new ActionState();
                actionState.setId(actionLog.getId());
                actionState.setName(actionLog.getName());
                actionState
                        .setTopicId("actionDefault");
                actionState.setTimestamp(actionLog.getCreateTime());
                int status = actionLog.getStatus();
                // Records below status 2 map to state 0 and all others to state 1; the topic is
                // always actionDefault.
                if (status < 2) {
                    actionState
                            .setStatus(0);
                } else {
                    actionState
                            .setStatus(1);
                }
                actionStateList.add(actionState);
            }
        }

        // An empty result gives null rather than an empty array.
        if (actionStateList != null && actionStateList.size() > 0) {
            actionStateArray = new ActionState[actionStateList.size()];
            actionStateList.toArray(actionStateArray);
        }
        return actionStateArray;

    }
}
