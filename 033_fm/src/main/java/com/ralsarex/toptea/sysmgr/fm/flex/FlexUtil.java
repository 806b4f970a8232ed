/*
 * A thin facade passes alarm and forecast requests to manager objects looked up by name from the
 * shared Context, adding input checks and some result shaping. Most methods take a mode argument:
 * AlarmInfo.MODE_ALARM selects the alarm-side bean and any other value selects the forecast-side
 * one, so one call serves both subsystems. History lookups enrich each returned alarm with an
 * object name and label taken from the configuration manager, which is fetched once and cached in
 * a field. Bad input usually gives null, zero or no action rather than an exception, while the
 * work-order methods return a message string.
 */
package com.ralsarex.toptea.sysmgr.fm.flex;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmCodeManager;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.action.AlarmAction;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackManager;
import com.ralsarex.toptea.sysmgr.web.QueuedListenerDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlexUtil
{

    private Log logger = LogFactory.getLog(getClass());
    /**
     * Filled lazily by _getConfigManager; it stays null until the first alarm enrichment or path
     * lookup.
     */
    private ConfigManager configManager;

    public static final String RESOURCE_ATTR_NAME = "name";
    public static final String RESOURCE_ATTR_IMPORTANT = "important";
    public static final String RESOURCE_ATTR_BELONG_SYSTEM = "belong_to_system";
    public static final String RESOURCE_ATTR_DESCRIPTION = "description";
    public static final String RESOURCE_ATTR_TYPE = "type";
    public static final String RESOURCE_ATTR_SEARCHCODE = "CI_ID";
    public static final String RESOURCE_ATTR_DN = "dn";
    public static final String RESOURCE_ATTR_PATH = "path";

    /**
     * getResourceMainAttributes fills its map in this order; the path entry is computed rather
     * than read from the object, and the important and belong_to_system keys are not part of this
     * set.
     */
    public static final String[] RESOURCE_MAIN_ATTRS =
    {
            RESOURCE_ATTR_NAME,
            RESOURCE_ATTR_TYPE,
            RESOURCE_ATTR_DN,
            RESOURCE_ATTR_SEARCHCODE,
            RESOURCE_ATTR_DESCRIPTION,
            RESOURCE_ATTR_PATH
    };

    public FlexUtil()
    {
        super();
    }

    /**
     * 获取告警
     * @param filter 过滤槽
     * @param userId 用户id
     * @param listenerId 监听器id
     * @param mode 系统类型
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<AlarmInfo> fetchActiveAlarm(AlarmFilterInfo filter, String userId,
            String listenerId, int mode)
    {
        // Callers get null, not an empty list, for a missing filter or user id, so they must tell
        // null apart from no alarms.
        if ((filter == null) || (userId == null) || userId.length() == 0)
            return null;

        // For example, mode == AlarmInfo.MODE_ALARM resolves "alarmAction", while any other int,
        // including an unknown value, resolves "forecastAction"; the same two-way switch appears
        // in every mode-taking method.
        AlarmAction alarmAction = (AlarmAction) Context.getContext().getAttribute(mode == AlarmInfo.MODE_ALARM ? "alarmAction" : "forecastAction");
        return alarmAction.fetchActiveAlarm(filter, userId, listenerId);
    }

    /**
     * 获取历史告警
     * @param filter 过滤槽
     * @param userId 操作人id
     * @param mode 系统类型
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<AlarmInfo> fetchAlarm(AlarmFilterInfo filter, String userId, int mode)
    {
        if (filter == null)
            return null;

        AlarmManager alarmManager;
        alarmManager = (AlarmManager) Context.getContext().getAttribute(
        mode == AlarmInfo.MODE_ALARM ? "alarmManager" : "forecastManager");
        // A null array from the manager becomes a null result, while an empty array becomes an
        // empty list.
        AlarmInfo[] alarms = alarmManager.fecthAlarm(filter);
        if (alarms == null)
            return null;
        List<AlarmInfo> list = new ArrayList<AlarmInfo>();
        for (int i = 0; i < alarms.length; i++)
        {
            // Each alarm costs one configuration lookup, so a large history result means as many
            // findMoById calls.
            _setMoInfo(alarms[i]);
            list.add(alarms[i]);
        }
        logger.debug("[size]:" + list.size());
        return list;
    }

    /**
     * The lookup runs on the first call and the result is reused; if the context returns null,
     * nothing useful is cached and the lookup repeats next time.
     */
    private ConfigManager _getConfigManager()
    {
        if (configManager == null)
            configManager = (ConfigManager) Context.getContext().getAttribute("configManager");
        return configManager;
    }

    /**
     * 设置对象名称和标签
     * @param alarmInfo
     */
    private void _setMoInfo(AlarmInfo alarmInfo)
    {
        if (alarmInfo == null)
            return;
        MoInfo mo = null;

        mo = _getConfigManager().findMoById(alarmInfo.getMoId());
        //对象不存在，做个标记
        if (mo == null)
        {
            // Only the label is set for a missing object; moName keeps whatever value the alarm
            // already had.
            alarmInfo.setMoLabel("[-对象不存在-]" + alarmInfo.getMoId());
        } else
        {
            alarmInfo.setMoName(mo.getCaption());
            // Type caption Host and object caption db01 give the label "[Host]db01".
            alarmInfo.setMoLabel("[" + mo.getType().getCaption() + "]" + mo.getCaption());
        }
    }

    /**
     * 告警历史数量
     * @param filter 过滤槽
     * @param userId  操作人
     * @param mode 系统类型
     * @return 告警数量
     */
    public long fetchAlarmCount(AlarmFilterInfo filter, String userId, int mode)
    {
        // A null filter counts as 0, the same as a filter that matches nothing, whereas fetchAlarm
        // returns null for it.
        if (filter == null)
            return 0;
        AlarmManager alarmManager = (AlarmManager) Context.getContext().getAttribute(
        mode == AlarmInfo.MODE_ALARM ? "alarmManager" : "forecastManager");
        return alarmManager.countAlarm(filter);
    }

    /**
     * 获取对象属性
     * @param moId 对象id
     * @return 属性集合
     */
    public Map<String, String> getResourceMainAttributes(String moId)
    {
        // Three outcomes: null for an empty id, an empty map for an unknown object, otherwise a
        // map holding every key in RESOURCE_MAIN_ATTRS.
        if (moId == null || moId.length() == 0)
            return null;
        // This reads the same "configManager" attribute as the cached field, but looks it up fresh
        // on every call.
        ConfigManager configManager = (ConfigManager) Context.getContext().getAttribute(
                "configManager");
        MoInfo mo = configManager.findMoById(moId);
        Map<String, String> attrMap = new HashMap<String, String>();
        if (mo == null)
        {
            return attrMap;
        }
        for (int i = 0; i < RESOURCE_MAIN_ATTRS.length; i++)
        {
            // 路径单独处理
            if (RESOURCE_MAIN_ATTRS[i].equals(RESOURCE_ATTR_PATH))
            {
                // The naming path comes from getNamingPath(moId) rather than from the object's own
                // attributes.
                attrMap.put(RESOURCE_MAIN_ATTRS[i], _getConfigManager().getNamingPath(moId));
                continue;
            }
            attrMap.put(RESOURCE_MAIN_ATTRS[i], mo.getAttribute(RESOURCE_MAIN_ATTRS[i]));
        }
        return attrMap;
    }

    /**
     * 获取指标
     * @param alarmInfo 告警槽
     * @param mode
     */
    public List<AlarmCodeInfo> getAlarmKPIs(AlarmInfo alarmInfo,int mode)
    {
        if (alarmInfo == null)
            return null;
        // Getting, saving and removing KPIs all switch between alarmCodeManager and
        // forecastCodeManager, so the mode must match the one the KPI belongs to.
        AlarmCodeManager alarmCodeManager = (AlarmCodeManager) Context.getContext().getAttribute(
                mode == AlarmInfo.MODE_ALARM ? "alarmCodeManager" : "forecastCodeManager");
        return alarmCodeManager.getAlarmAdvices(alarmInfo);
    }

    /**
     * 保存指标
     * @param codeInfo 指标槽
     * @param mode 系统类型
     */
    public void saveAlarmKPI(AlarmCodeInfo codeInfo,int mode)
    {
        if (codeInfo == null) return;
        AlarmCodeManager alarmCodeManager = (AlarmCodeManager) Context.getContext().getAttribute(
                mode == AlarmInfo.MODE_ALARM ? "alarmCodeManager" : "forecastCodeManager");
        alarmCodeManager.saveOrUpdateAlarmCode(codeInfo);
    }

    /**
     * 删除指标
     * @param id 指标id
     * @param mode 系统类型
     */
    public void removeAlarmKPI(String id,int mode)
    {
        if (id == null || id.length() == 0)
            return;
        AlarmCodeManager alarmCodeManager = (AlarmCodeManager) Context.getContext().getAttribute(
                mode == AlarmInfo.MODE_ALARM ? "alarmCodeManager" : "forecastCodeManager");
        alarmCodeManager.removeAlarmCode(id);
    }

    /**
     * 获取告警跟踪历史
     * @param alarmId 告警id
     * @param mode 系统类型
     */
    public List<AlarmTrackInfo> getAlarmTrack(String alarmId,int mode)
    {
        if (alarmId == null || alarmId.length() == 0)
            return null;
        // Picks alarmTrackManager or forecastTrackManager by mode; an empty id returns null before
        // any lookup.
        AlarmTrackManager alarmTrackManager = (AlarmTrackManager) Context.getContext().getAttribute(
                mode == AlarmInfo.MODE_ALARM ? "alarmTrackManager" : "forecastTrackManager");
        return alarmTrackManager.getAlarmTrack(alarmId);
    }

    /**
     * 获取告警设置历史
     * @param alarmId
     * @param ruleType
     * @param page
     * @param pageCount
     * @param mode
     * @return
     */
    public List<AlarmTrackInfo> getAlarmTrack(String alarmId,int ruleType,int page,int pageCount,int mode)
    {
        if (alarmId == null || alarmId.length() == 0)
            return null;
        // page and pageCount are passed on unchanged, so the page numbering follows the track
        // manager's convention.
        AlarmTrackManager alarmTrackManager = (AlarmTrackManager) Context.getContext().getAttribute(
                mode == AlarmInfo.MODE_ALARM ? "alarmTrackManager" : "forecastTrackManager");
        return alarmTrackManager.getAlarmTrack(alarmId,ruleType,page,pageCount);
    }

    /**
     * 告警设置次数（设置操作列表总数）
     * @param alarmId
     * @param ruleType
     * @param mode
     * @return
     */
    public int getAlarmTrackCount(String alarmId,int ruleType,int mode)
    {
        // An empty id gives 0 here, but null from the list variants.
        if (alarmId == null || alarmId.length() == 0)
            return 0;
        AlarmTrackManager alarmTrackManager = (AlarmTrackManager) Context.getContext().getAttribute(
                mode == AlarmInfo.MODE_ALARM ? "alarmTrackManager" : "forecastTrackManager");
        return alarmTrackManager.getAlarmTrackCount(alarmId,ruleType);
    }

    /**
     * 告警设置清除
     * @param filter 过滤槽
     * @param userId 操作人
     * @param method
     * @param mode 系统类型
     */
    public void deleteAlarm(AlarmFilterInfo filter, String userId, String method, int mode)
    {
        if (filter == null)
            return;
        AlarmManager alarmManager = (AlarmManager) Context.getContext().getAttribute(
                mode == AlarmInfo.MODE_ALARM ? "alarmManager" : "forecastManager");
        // userId and method are passed on without checks; only the filter is validated here.
        alarmManager.dischargeAlarm(filter, userId, method);
    }

    /**
     * 告警工单关联
     * @param alarmIds 告警id数组
     * @param workId 工单id
     */
    @SuppressWarnings("unchecked")
    public String setWorkId(String[] alarmIds, String workId)
    {
        logger.debug("工单关联: " + alarmIds + ", [workId]:" + workId);
        // Bad input is reported as a message string, so callers get either one of these messages
        // or whatever string the manager returns.
        if (alarmIds == null || alarmIds.length == 0)
            return "告警不能为空";
        if (workId == null || workId.length() == 0)
        {
            return "工单ID不能为空";
        }
        // This method takes no mode argument and always uses the alarm-side manager.
        AlarmManager alarmManager = (AlarmManager) Context.getContext().getAttribute("alarmManager");
        return alarmManager.setWorkId(alarmIds, workId);

    }
    /*
     * 工单撤销
     * @param alarmIds 告警ids
     * @return 
     */
    @SuppressWarnings("unchecked")
    public String deleteAssociatWorkId(String[] alarmIds)
    {
        logger.debug("撤销工单关联: " + alarmIds);
        if (alarmIds == null || alarmIds.length == 0)
            return "告警不能为空";
        // As in setWorkId, only the alarm-side manager is used.
        AlarmManager alarmManager = (AlarmManager) Context.getContext().getAttribute("alarmManager");
        return alarmManager.deleteAssociatWorkId(alarmIds);

    }

    /**
     * 告警生成变化推送
     * @param listenerId   监听器id
     * @return 
     */
    public List fetchAlarmChange(String listenerId)
    {
        if (listenerId == null || listenerId.length() == 0)
            return null;
        QueuedListenerDelegate queuedListenerDelegate = (QueuedListenerDelegate) Context
                .getContext().getAttribute("queuedListenerDelegate");
        // Returns the delegate's popAll result for this listener; the caller receives the changes
        // queued under that id.
        return queuedListenerDelegate.popAll(listenerId);
    }

    /**
     * 确认告警
     * @param alarmIds 告警ids
     * @param ackStatus 确认状态
     * @param userID 确认人
     * @return
     */
    public int[] confirmAlarm(String[] alarmIds, int ackStatus, String userID, int mode)
    {
        // No argument checks are made here, so null ids or user reach the manager as given.
        AlarmManager alarmManager = null;
        alarmManager = (AlarmManager) Context.getContext().getAttribute(
                mode == AlarmInfo.MODE_ALARM ? "alarmManager" : "forecastManager");
        return alarmManager.confirmAlarm(alarmIds, ackStatus, userID);
    }

    /**
     * 修改告警重要度
     * @param alarmId
     * @param newGrade
     * @param operatorId
     * @return
     */
    public boolean redefineAlarm(String alarmId, int newGrade, String operatorId, int mode)
    {
        AlarmManager alarmManager = null;
        // As with confirmAlarm, the arguments reach the selected manager unchecked.
        alarmManager = (AlarmManager) Context.getContext().getAttribute(
                mode == AlarmInfo.MODE_ALARM ? "alarmManager" : "forecastManager");
        return alarmManager.redefineAlarm(alarmId, newGrade, operatorId);
    }

    public static void main(String[] args)
    {
        // This prints "1.0 2.0", the floor and ceiling of 1.05; it does not depend on the facade.
        System.out.println(Math.floor(1.05) + " " + Math.ceil(1.05));
    }

}
