package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.sysmgr.fm.plugin.AlarmPreprocessPlugin;
import com.ralsarex.toptea.sysmgr.fm.plugin.AlarmProcessPlugin;
import com.ralsarex.toptea.util.Callback;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

/**
 * 告警数据管理接口和消息接口
 * @pure
 */
public interface AlarmManager
{
    /**
     * 告警级别名称
     */
    public static final String[] gradeNames = new String[]
    { "未确定告警", "警告告警", "一般告警", "重要告警", "严重告警" };
    
    /**
     * 告警级别名称
     */
    public static final String[] GRADE_NAMES = new String[]
    { "未确定", "警告", "一般", "重要", "严重" };

    /**
     * 告警主题，用于告警消息发布
     */
    public static final String ALARM_TOPIC = "alarm";

    /**
     * 告警源代码分类
     */
    public static final String ALARM_SOURCE_CODE_CATEGORY = "alarm_source";

    /**
     * 未确定级别
     */
    public static final int GRADE_INDETERMINATE = 0;

    /**
     * 警告级别
     */
    public static final int GRADE_WARNING = 1;

    /**
     * 一般级别
     */
    public static final int GRADE_MINOR = 2;

    /**
     * 重要级别
     */
    public static final int GRADE_MAJOR = 3;

    /**
     * 严重级别
     */
    public static final int GRADE_CRITICAL = 4;

    /**
     * 归档状态(主机资源表的state字段)
     */
    public static final String MO_STATE_4 = "4";
    
    /**
     * 表示原告警已被清除
     */
    public static final int GRADE_CLEARED = -2;

    /**
     * 消隐级别
     */
    public static final int GRADE_IGNORE = -1;
    
    /**
     * 告警要被清除掉的主机资源状态：归档
     */
    public static final int GRADE_CLEAR_BY_MO = -3;
    

    /**
     * 处理事件、并产生告警，支持批量处理
     * 
     * @param events
     * @return 
     */
    public AlarmInfo[] alert(EventInfo[] events);
    
    /**
     * 处理事件、并产生告警
     * 
     * @param event 事件
     * @return 告警id
     */
    public String alert(EventInfo event);

    /**
     * 附加告警
     * 
     * @param alarmIds 告警id
     * @param mainAlarmId 主告警id
     */
    public void attach(String[] alarmIds, String mainAlarmId);

    /**
     * 根据事件推理产生告警
     * 
     * @param alarmIds 观察到的原因告警id
     * @param event 事件
     */
    public AlarmInfo conclude(String[] alarmIds, EventInfo event);

    /**
     * 根据告警推理产生新的告警
     * 
     * @param alarmID 观察到的原因告警id
     * @param userId 用户id
     */
    public void conclude(String alarmID, String userId);

    /**
     * 获取告警
     * 
     * @param filter 告警过滤器
     * @return 告警array
     */
    public AlarmInfo[] fecthAlarm(AlarmFilterInfo filter);
    
    /**
     * 获取告警，结果交给回调处理
     * 
     * @param filter 告警过滤器
     * @param callback 回调
     */
    public void fecthAlarm(AlarmFilterInfo filter, Callback callback);

    /**
     * 计算告警，用于告警列表的分页
     * 
     * @param filter 告警过滤器
     * @return count
     */
    public long countAlarm(AlarmFilterInfo filter);

    /**
     * 根据过滤条件清除告警
     * 
     * @param filter 告警过滤器
     * @param dischargeUser 清除人
     * @param comment
     */
    public void dischargeAlarm(AlarmFilterInfo filter, String dischargeUser, String comment);

    /**
     * 根据过滤条件清除告警
     * 
     * @param filter 告警过滤器
     * @param userId 清除人
     * @param note
     * @param isProcessAttach 是否处理从告警
     */
    public void dischargeAlarm(AlarmFilterInfo filter, String userId, String note,
            boolean isProcessAttach);

    /**
     * 是否连带清除从告警，默认连带清除
     * 
     * @return
     */
    boolean isDischargeAttach();

    /**
     * 返回告警级别名称
     * 
     * @return
     */
    public String[] gradeNames();

    /**
     * 返回当进行告警压缩时，该告警的相似告警
     * 
     * @param alarmID 告警id
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 相似告警array
     */
    public List getZipedAlarms(String alarmID, int startTime, int endTime);

    /**
     * 更新告警
     * 
     * @param alarm
     * @return
     */
    public AlarmInfo updateAlarm(AlarmInfo alarm);

    /**
     * 与alarmIds关联工单（批量）
     * @param alarmIds
     * @param workId
     * @return
     */
    public String setWorkId(String[] alarmIds, String workId);

    /**
     * 删除关联工单
     * @param alarmIds
     * @return
     */
    public String deleteAssociatWorkId(String[] alarmIds);

    /**
     * 检查其中是否有工单
     * @param alarmIds
     * @return
     */
    public boolean isContainWorkId(String[] alarmIds);

    /**
     * 确认告警信息,返回失败个数和成功个数
     * 
     * @param alarmIds 告警id
     * @param ackStatus 确认状态
     * @param ackComment
     * @return int[2] 0:失败个数,1:成功个数
     */
    public int[] confirmAlarm(String[] alarmIds, int ackStatus, String ackComment);

    /**
     * 
     * @param alarmIds
     * @param ackStatus
     * @param ackComment
     * @param isAttach true表示连带从告警一起确定
     * @param userId
     * @return tuple[0] : 失败个数, tuple[1] : 成功个数
     */
    public int[] confirmAlarm(String[] alarmIds, int ackStatus, String ackComment, boolean isAttach, String userId);

    /**
     * 确认告警信息
     * @param alarmIds
     * @param ackStatus
     * @param ackComment
     * @param isAttach
     * @param isMain
     * @param userId
     * @return tuple[0] : 失败个数, tuple[1] : 成功个数
     */
    public int[] confirmAlarm(String[] alarmIds, int ackStatus, String ackComment, boolean isAttach, boolean isMain, String userId);

    /**
     * 重定义告警
     * 
     * @param alarmId 告警id
     * @param grade 定义的级别
     * @param userId 用户id
     * @return 是否成功
     */
    public boolean redefineAlarm(String alarmId, int grade, String userId);

    /**
     * 重定义告警
     * 
     * @param alarmIds 告警id
     * @param grade 定义的级别
     * @param userId 用户id
     * @return tuple[0] : 失败个数, tuple[1] : 成功个数
     */
    public int[] redefineAlarm(String[] alarmIds, int grade, String userId);

    /**
     * 返回告警模式（预警或告警）
     * 
     * @return
     */
    public int getMode();
    
    /**
     * ack后是否调用预警插件设置动作（false：不调用、true：调用）
     */
    public boolean isActionAfterConfirm();
    
    /**
     * 合并告警
     * @param alarmIds 被合并的告警id数组
     * @param mainAlarmId 主告警id
     * @param userId
     * @return
     */
    int mergeAlarm(String[] alarmIds, String mainAlarmId, String userId);

    /**
     * 解除合并告警
     * 
     * @param alarmIds
     * @param mainAlarmId
     * @param userId
     * @return
     */
    public int unmergeAlarm(String[] alarmIds, String mainAlarmId, String userId);

    /**
     * 根据id获取告警
     * 
     * @param alarmId
     * @return
     */
    public AlarmInfo getAlarmById(String alarmId);

    /**
     * 获取从属于告警的所有子告警
     * 
     * @param mainAlarmId
     * @return
     */
    public AlarmInfo[] getAttachAlarmsByMainAlarm(String mainAlarmId);

    /**
     * 恢复具有消隐标志的告警
     * 
     * @param alarmIds
     * @param userId
     * @return
     */
    public AlarmInfo[] recoverIgnoreAlarm(String[] alarmIds, String userId);

    /**
     * 取得告警中Mo的删除状态
     * @return
     */
    public String getMoStateIgnore();

    /**
     * 更新告警工单信息
     * @param alarmId
     * @param workId
     * @param workStatus
     * @return
     */
    public AlarmInfo updateAlarmWorkInfo(String alarmId, String workId, String workStatus);

    /**
     * 设置刷新参数信息
     * @param key
     * @param refreshInterval
     * @param isLog
     * @return
     */
    boolean setAlarmRefreshParam(String key, int refreshInterval, boolean isLog);

    /**
     * 获取告警刷新参数信息
     * @param key
     * @return
     */
    AlarmRefreshParam getAlarmRefreshParam(String key);
    
    /**
     * 漏告警登记
     * @param alarm
     * @param inputMan
     * @param ackForm
     * @param isProcessAttach 是否处理附加告警
     * @param isSendTrack
     * @return
     */
    public String registerMissAlarm(AlarmInfo alarm, String inputMan, String ackForm, boolean isProcessAttach, boolean isSendTrack);
    
    /**
     * 漏告警修改
     * @param alarm
     * @param inputMan
     * @param ackForm
     * @param isProcessAttach 是否处理附加告警
     * @param isSendTrack
     * @return
     */
    public String editMissAlarm(AlarmInfo alarm, String inputMan, String ackForm, boolean isProcessAttach, boolean isSendTrack);

    /**
     * 设置告警后处理插件
     * @param plugins
     */
    void setAlarmProcessPluginList(List<AlarmProcessPlugin> plugins);

    /**
     * 告警后处理插件列表
     * @return
     */
    List<AlarmProcessPlugin> getAlarmProcessPluginList();

    /**
     * 设置告警前处理插件
     * @param plugins
     */
    void setAlarmPreprocessPluginList(List<AlarmPreprocessPlugin> plugins);
    
    /**
     * 告警前处理插件列表
     * @return
     */
    List<AlarmPreprocessPlugin> getAlarmPreprocessPluginList();
        
    /**
     * Builds a statement for the given filter on the caller's connection. Unlike getZipedAlarms,
     * which takes int bounds, the time range here is passed as strings. It is declared to throw
     * Exception, so every caller has to catch or declare it.
     */
    PreparedStatement buildFilterStatement(Connection conn, AlarmFilterInfo filter, int category,
            String startTime, String endTime, int mode, int queryMode)throws Exception;
    
    /**
     * Counterpart of getMode(), which returns the alarm or forecast mode; AlarmInfo defines these
     * as MODE_ALARM = 0 and MODE_FORECAST = 1. It has no public modifier, but interface methods
     * are public in any case.
     */
    void setMode(int mode);
    
}
