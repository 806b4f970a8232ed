/*
 * Carries one alarm as a mutable bean: identity and managed-object references, grades, times,
 * acknowledgement data, work-order link, ignore settings, extra properties, track entries and an
 * optional main alarm. Constants give the codes for states, types, modes, acknowledgement status
 * and categories. In each name array, the index equals the code for codes 0 to 3. Extra properties
 * are held in a Properties object and exchanged as "key=value;" text through
 * getAdditionalInfoString and setAdditionalInfo(String). copy builds an independent duplicate,
 * recursing into the main alarm, and getKeyword derives a lookup key from source and code or from
 * the creator id.
 */
package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.pdm.ProcessDuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * 告警数据模型
 * @hidden
 *
 */
public class AlarmInfo
{
    /**
     * 告警状态：所有
     */
    public static final int STATE_ALL = -1;

    /**
     * 告警状态：活动中
     */
    public static final int STATE_ACTIVE = 0;

    /**
     * 告警状态：已清除
     */
    public static final int STATE_INACTIVE = 1;

    /**
     * 告警状态：释放
     */
    public static final int STATE_DISCHARGE = 1;

    /**
     * 正常告警
     */
    public static final int TYPE_NORMAL = 0;

    /**
     * 故障
     */
    public static final int TYPE_FAULT = 1;

    /**
     * 推理得出的告警
     */
    public static final int TYPE_CONCLUDE = 2;

    /**
     * 附加告警
     */
    public static final int TYPE_ATTACH = 4;

    /**
     * 合并的告警
     */
    public static final int TYPE_UNITE = 8;

    /**
     * 合并中的具体告警
     */
    public static final int TYPE_UNITE_DETAIL = 16;

    /**
     * 已升级（可根据这个标志区分被删除的告警是升级删除，还是恢复告警，删除）
     */
    public static final int TYPE_UPGRADE = 32;
    /**
     * 告警模式：告警
     */
    public static final int MODE_ALARM = 0;

    /**
     * 告警模式：预警
     */
    public static final int MODE_FORECAST = 1;

    /**
     * 模式名称：告警
     */
    public static final String MODE_NAME_ALARM = "告警";

    /**
     * 模式名称：预警
     */
    public static final String MODE_NAME_FORECAST = "预警";

    /**
     * 发送主题：告警
     */
    public static final String MODE_TOPIC_ALARM = "alarm";

    /**
     * 发送主题：预警
     */
    public static final String MODE_TOPIC_FORECAST = "forecast";

    /**
     * 确认状态：所有
     */
    public static final int ACK_STATUS_ALL = -1;

    /**
     * 确认状态：未确认
     */
    public static final int ACK_STATUS_NOT_ACK = 0;

    /**
     * 确认状态：有效
     */
    public static final int ACK_STATUS_ACK_YES = 1;

    /**
     * 确认状态：误
     */
    public static final int ACK_STATUS_ACK_NO = 2;

    /**
     * 确认状态：漏
     */
    public static final int ACK_STATUS_MISS = 3;

    /**
     * 确认状态名称
     */
    public static final String[] ACK_STATUS_NAMES = new String[]
    { "未确认", "有效", "误", "漏" };

    /**
     * 告警类型：普通
     */
    public static final int ALARM_TYPE_NORMAL = 0;

    /**
     * 告警类型：消隐
     */
    public static final int ALARM_TYPE_IGNORE = 1;

    /**
     * 告警类型：告警明细
     */
    public static final int ALARM_TYPE_DETAIL = 2;

    /**
     * 告警分类：所有
     */
    public static final int ALARM_CATEGORY_ALL = -1;

    /**
     * 告警分类：单一告警
     */
    public static final int ALARM_CATEGORY_SINGLE = 0;

    /**
     * 告警分类：主告警
     */
    public static final int ALARM_CATEGORY_MAIN = 1;

    /**
     * 告警分类：附加告警
     */
    public static final int ALARM_CATEGORY_ATTACH = 2;

    /**
     * 告警分类：推理得到的告警
     */
    public static final int ALARM_CATEGORY_CONCLUDE = 3;

    /**
     * 告警分类名称
     */
    public static final String[] ALARM_CATEGORY_NAMES = new String[]
    { "独立", "主", "从", "推理" };

    /**
     * 告警源：门限设置
     */
    public static final String SOURCE_CHECKER = "threshold-checker";

    /**
     * 告警模式，默认为告警
     */
    private int mode;

    private String caseId;

    /**
     * 告警id
     */
    private String id;

    /**
     * 告警的设备id
     */
    private String moId;

    /**
     * 告警的设备名称（caption）
     */
    private String moName;

    /**
     * 逻辑标签（业务系统标签）
     */
    private String moLabel;

    /**
     * 告警path（用于点击列表中主机树关联到具体的机房）
     */
    private String path;

    /**
     * 确认状态
     */
    private int ackStatus;

    /**
     * 确认时间
     */
    private long ackTime;

    /**
     * 确认人
     */
    private String ackPerson;

    /**
     * 确认批注
     */
    private String ackComment;

    /**
     * 告警分类
     */
    private int category;

    /**
     * Starts at 61 instead of 0, so a new alarm carries that ignore type until setIgnoreType is
     * called; copy keeps whatever value is present.
     */
    private int ignoreType = 61;

    private String ignoreRule;

    private String source;

    private String code;

    private String content;

    private int currentGrade;

    /**
     * The time fields are primitive longs and read 0 until set.
     */
    private long dischargeTime;

    private long firstOccurTime;

    private long lastOccurTime;

    private int originalGrade;

    private String dischargeUser;

    private String workId;
    
    /**
     * 工单状态
     */
    private String workStatus;

    private int count;

    private String method;

    /**
     * 告警状态
     */
    private int state;

    /**
     * 主、从告警标志
     */
    private int mainType;

    private String ownerId;

    /**
     * Defaults to an empty string, so getKeyword on a threshold-checker alarm returns "" rather
     * than null when no creator was set.
     */
    private String creatorId = "";

    /**
     * Starts at -1 until setCreatorType is called.
     */
    private int creatorType = -1;

    /**
     * Starts empty. setAdditionalInfo(Properties) can replace it, even with null. After that,
     * getAdditionalInfoString returns "", the String setter does nothing, and copy throws for this
     * alarm.
     */
    private Properties additionalInfo = new Properties();

    /**
     * Starts as an empty list. setTrackList may replace it with null; addTrack and addTrackList
     * then recreate it on demand, but copy needs a non-null list on the source.
     */
    private List<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();

    private long receiveTime;

    private long firstReceiveTime;

    /**
     * Defaults to TYPE_NORMAL, which is 0.
     */
    private int type = TYPE_NORMAL;

    //环节时长对象
    private ProcessDuration processDuration;

    /**
     * Optional link to the main alarm. The getter and setter pass the reference through, while
     * copy duplicates the whole chain of main alarms instead of sharing it.
     */
    private AlarmInfo mainAlarmInfo;

    /**
     * 构造方法
     */
    public AlarmInfo()
    {

    }

    /**
     * 获取path
     * 
     * @return
     */
    public String getPath()
    {
        return path;
    }

    /**
     * 设置path
     * 
     * @param path
     */
    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * 获取告警创建者id
     * @return
     */
    public String getCreatorId()
    {
        return creatorId;
    }

    /**
     * 设置创建者id
     * @param creatorId
     */
    public void setCreatorId(String creatorId)
    {
        this.creatorId = creatorId;
    }

    /**
     * 返回轨迹列表
     * @return
     */
    public List<AlarmTrackInfo> getTrackList()
    {
        return this.trackList;
    }

    /**
     * 设置轨迹列表
     * @param trackList
     */
    public void setTrackList(List<AlarmTrackInfo> trackList)
    {
        this.trackList = trackList;
    }

    /**
     * 告警代码
     * 
     * @return
     */
    public String getCode()
    {
        return code;
    }

    /**
     * 设置告警代码
     * 
     * @param code
     */
    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * 获取重复次数
     * 
     * @return
     */
    public int getCount()
    {
        return count;
    }

    /**
     * 告警重复次数
     * 
     * @param count
     */
    public void setCount(int count)
    {
        this.count = count;
    }

    /**
     * 当前级别
     * 
     * @return
     */
    public int getCurrentGrade()
    {
        return currentGrade;
    }

    /**
     * 设置当前级别
     * 
     * @param currentGrade
     */
    public void setCurrentGrade(int currentGrade)
    {
        this.currentGrade = currentGrade;
    }

    /**
     * 清除时间
     * 
     * @return
     */
    public long getDischargeTime()
    {
        return dischargeTime;
    }

    /**
     * 设置清除时间
     * 
     * @param dischargeTime
     */
    public void setDischargeTime(long dischargeTime)
    {
        this.dischargeTime = dischargeTime;
    }

    /**
     * 清除用户
     * 
     * @return
     */
    public String getDischargeUser()
    {
        return dischargeUser;
    }

    /**
     * 设置清除用户
     * 
     * @param dischargeUser
     */
    public void setDischargeUser(String dischargeUser)
    {
        this.dischargeUser = dischargeUser;
    }

    /**
     * 首次发生时间
     * 
     * @return
     */
    public long getFirstOccurTime()
    {
        return firstOccurTime;
    }

    /**
     * 设置首次发生时间
     * 
     * @param firstOccurTime
     */
    public void setFirstOccurTime(long firstOccurTime)
    {
        this.firstOccurTime = firstOccurTime;
    }

    /**
     * 返回告警id
     * 
     * @return
     */
    public String getId()
    {
        return id;
    }

    /**
     * 设置告警id
     * 
     * @param id
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * 返回主、从告警标志
     * @return int
     */
    public int getMainType()
    {
        return mainType;
    }

    /**
     * 设置主从标志
     * @param main
     */
    public void setMainType(int main)
    {
        this.mainType = main;
    }

    /**
     * 获取最近一次发生时间
     * @return
     */
    public long getLastOccurTime()
    {
        return lastOccurTime;
    }

    /**
     * 设置最近一次发生时间
     * @param lastOccurTime
     */
    public void setLastOccurTime(long lastOccurTime)
    {
        this.lastOccurTime = lastOccurTime;
    }

    /**
     * 获取告警匹配方法描述
     * @return
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * 设置告警匹配方法描述
     * @param method
     */
    public void setMethod(String method)
    {
        this.method = method;
    }

    /**
     * 获取资源id
     * @return
     */
    public String getMoId()
    {
        return moId;
    }

    /**
     * 设置资源id
     * @param moId
     */
    public void setMoId(String moId)
    {
        this.moId = moId;
    }

    /**
     * 获取原始级别
     * @return
     */
    public int getOriginalGrade()
    {
        return originalGrade;
    }

    /**
     * 设置原始级别
     * @param originalGrade
     */
    public void setOriginalGrade(int originalGrade)
    {
        this.originalGrade = originalGrade;
    }

    /**
     * 获取告警所有者id
     * @return
     */
    public String getOwnerId()
    {
        return ownerId;
    }

    /**
     * 设置告警所有者id
     * @param ownerId
     */
    public void setOwnerId(String ownerId)
    {
        this.ownerId = ownerId;
    }

    /**
     * 获取告警源
     * @return
     */
    public String getSource()
    {
        return source;
    }

    /**
     * 设置告警源
     * @param source
     */
    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * 获取告警状态
     * @return
     */
    public int getState()
    {
        return state;
    }

    /**
     * 设置告警状态
     * @param state
     */
    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * 获取工单id
     * 
     * @return
     */
    public String getWorkId()
    {
        return workId;
    }

    /**
     * 设置工单id
     * 
     * @param workId
     */
    public void setWorkId(String workId)
    {
        this.workId = workId;
    }

    /**
     * 告警内容
     * @return
     */
    public String getContent()
    {
        return content;
    }

    /**
     * 获取事件id
     * @return
     */
    public String getCaseId()
    {
        return caseId;
    }

    /**
     * 设置告警内容
     * @param content
     */
    public void setContent(String content)
    {
        this.content = content;
    }

    /**
     * 设置事件id
     * @param eventId
     */
    public void setCaseId(String eventId)
    {
        this.caseId = eventId;
    }

    /**
     * 返回附加属性
     * 
     * @return
     */
    public Properties getAdditionalInfo()
    {
        return additionalInfo;
    }

    /**
     * 返回构建好的additionalInfo
     * @return
     */
    public String getAdditionalInfoString()
    {
        // Builds text with a trailing ';'. For entries a=1 and b=2 the result is "a=1;b=2;" or
        // "b=2;a=1;", because Properties iterates in hash order, not insertion order.
        StringBuffer sb = new StringBuffer();
        // additionalInfo is null only after setAdditionalInfo((Properties) null); the method then
        // returns "" instead of throwing.
        if (additionalInfo == null)
        {
            return "";
        }
        Set keys = additionalInfo.keySet();
        if (keys == null)
        {
            return "";
        }
        Iterator iter = keys.iterator();
        while (iter.hasNext())
        {
            // Each key is cast to String, so a non-String key put directly into the Properties
            // raises ClassCastException.
            String key = (String) iter.next();
            // getProperty returns null for a non-String value, so such an entry is written as
            // "key=null;".
            String value = additionalInfo.getProperty(key);
            // Keys or values containing '=' or ';' are written unescaped, so
            // setAdditionalInfo(String) cannot read such entries back unchanged.
            sb.append(key + "=" + value + ";");
        }
        return sb.toString();
    }

    /**
     * 设置附加属性（格式：key=value;key=value）
     * 
     * @param additionalString
     */
    public void setAdditionalInfo(String additionalString)
    {
        // Merges into the existing Properties. Matching keys are overwritten and all others are
        // kept, so earlier entries are never cleared here.
        if (additionalInfo == null || additionalString == null)
            return;
        // Empty input yields one empty part, which fails the two-piece test below and adds
        // nothing.
        String[] infos = additionalString.split(";");
        if (infos == null || infos.length == 0)
            return;
        for (int i = 0; i < infos.length; i++)
        {
            // A part is accepted only when splitting on '=' gives exactly two pieces. "a=1" is
            // stored, while "a=b=c" and "a=" are skipped, the latter because split drops trailing
            // empty pieces.
            if (infos[i].split("=") != null && infos[i].split("=").length == 2)
            {
                String key = infos[i].split("=")[0];
                String value = infos[i].split("=")[1];
                // Pieces are stored without trimming, so "a = 1" stores key "a " with value " 1".
                additionalInfo.put(key, value);
            }

        }
    }

    /**
     * 设置附加属性
     * 
     * @param additionalInfo
     */
    public void setAdditionalInfo(Properties additionalInfo)
    {
        // Stores the given object itself, so later changes the caller makes to it show up here.
        // Null is accepted.
        this.additionalInfo = additionalInfo;
    }

    /**
     * 获取告警创建者类型
     * @return
     */
    public int getCreatorType()
    {
        return creatorType;
    }

    /**
     * 设置告警创建者类型
     * @param creatorType
     */
    public void setCreatorType(int creatorType)
    {
        this.creatorType = creatorType;
    }

    public AlarmInfo getMainAlarmInfo()
    {
        return mainAlarmInfo;
    }

    public void setMainAlarmInfo(AlarmInfo mainAlarmInfo)
    {
        this.mainAlarmInfo = mainAlarmInfo;
    }

    /**
     * 复制
     * @param info AlarmInfo
     * @return
     */
    public static AlarmInfo copy(AlarmInfo info)
    {
        // Copies field by field, so a new field must be added here to survive copying.
        AlarmInfo newInfo = new AlarmInfo();
        // Reads the source through its public getters, so a subclass overriding them decides what
        // the copy receives. Only processDuration is read directly from the field.
        newInfo.ackComment = info.getAckComment();
        newInfo.ackPerson = info.getAckPerson();
        newInfo.ackStatus = info.getAckStatus();
        newInfo.ackTime = info.getAckTime();
        // Gives the copy its own Properties table, so adding keys to one alarm does not change the
        // other. The clone is shallow, and a null additionalInfo on the source throws
        // NullPointerException here.
        newInfo.additionalInfo = (Properties) info.getAdditionalInfo().clone();
        newInfo.caseId = info.getCaseId();
        newInfo.category = info.getCategory();
        newInfo.code = info.getCode();
        newInfo.content = info.getContent();
        newInfo.count = info.getCount();
        newInfo.creatorId = info.getCreatorId();
        newInfo.creatorType = info.getCreatorType();
        newInfo.currentGrade = info.getCurrentGrade();
        newInfo.dischargeTime = info.getDischargeTime();
        newInfo.dischargeUser = info.getDischargeUser();
        newInfo.firstOccurTime = info.getFirstOccurTime();
        newInfo.firstReceiveTime = info.getFirstReceiveTime();
        newInfo.id = info.getId();
        newInfo.ignoreRule = info.getIgnoreRule();
        newInfo.ignoreType = info.getIgnoreType();
        newInfo.lastOccurTime = info.getLastOccurTime();
        newInfo.mainType = info.getMainType();
        newInfo.method = info.getMethod();
        newInfo.mode = info.getMode();
        newInfo.moId = info.getMoId();
        newInfo.moName = info.getMoName();
        newInfo.moLabel = info.getMoLabel();
        newInfo.originalGrade = info.getOriginalGrade();
        newInfo.ownerId = info.getOwnerId();
        newInfo.path = info.getPath();
        newInfo.receiveTime = info.getReceiveTime();
        newInfo.source = info.getSource();
        newInfo.state = info.getState();
        newInfo.type = info.getType();
        newInfo.workId = info.getWorkId();
        newInfo.workStatus = info.getWorkStatus();
        // newInfo already has an empty list from the field initializer. The copy's list is new but
        // holds the same AlarmTrackInfo objects, and a null source list throws
        // NullPointerException.
        newInfo.trackList.addAll(info.getTrackList());
        if (info.getMainAlarmInfo() != null)
        {
            // Recurses, so alarm A whose main is B, whose main is C, yields three new objects. The
            // copy never shares its main alarm with the original.
            newInfo.mainAlarmInfo = copy(info.getMainAlarmInfo());
        }
        if (info.processDuration != null)
        {
            // Delegates to ProcessDuration.clone; a null duration simply stays null in the copy.
            newInfo.processDuration = info.processDuration.clone();
        }
        return newInfo;
    }

    /**
     * 资源名称
     * @return
     */
    public String getMoName()
    {
        return moName;
    }

    /**
     * 设置资源名
     * @param moName
     */
    public void setMoName(String moName)
    {
        this.moName = moName;
    }

    /**
     * 逻辑标签
     * @return
     */
    public String getMoLabel()
    {
        return moLabel;
    }

    /**
     * 设置逻辑标签
     * @param moLabel
     */
    public void setMoLabel(String moLabel)
    {
        this.moLabel = moLabel;
    }

    /**
     * 返回告警模式（预警、告警）
     * @return
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * 设置告警模式（预警、告警）
     * @param mode
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * 获取告警确认状态
     * @return
     */
    public int getAckStatus()
    {
        return ackStatus;
    }

    /**
     * 设置告警确认状态
     * @param ackStatus
     */
    public void setAckStatus(int ackStatus)
    {
        this.ackStatus = ackStatus;
    }

    /**
     * 获取告警确认时间
     * @return
     */
    public long getAckTime()
    {
        return ackTime;
    }

    /**
     * 设置告警确认时间
     * @param ackTime
     */
    public void setAckTime(long ackTime)
    {
        this.ackTime = ackTime;
    }

    /**
     * 获取确认人信息
     * @return
     */
    public String getAckPerson()
    {
        return ackPerson;
    }

    /**
     * 设置告警确认人信息
     * @param ackPerson
     */
    public void setAckPerson(String ackPerson)
    {
        this.ackPerson = ackPerson;
    }

    /**
     * 获取告警分类
     * @return
     */
    public int getCategory()
    {
        return category;
    }

    /**
     * 设置分类
     * @param category
     */
    public void setCategory(int category)
    {
        this.category = category;
    }

    /**
     * 获取接收到的告警时间
     * @return
     */
    public long getReceiveTime()
    {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime)
    {
        this.receiveTime = receiveTime;
    }

    /**
     * 类型
     * @return
     */
    public int getType()
    {
        return type;
    }

    /**
     * 告警类型
     * 
     * @param type
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * 消隐类型
     * 
     * @return
     */
    public int getIgnoreType()
    {
        return ignoreType;
    }

    /**
     * 消隐类型
     * 
     * @param ignoreType
     */
    public void setIgnoreType(int ignoreType)
    {
        this.ignoreType = ignoreType;
    }

    /**
     * 消隐规则
     * 
     * @return
     */
    public String getIgnoreRule()
    {
        return ignoreRule;
    }

    /**
     * 消隐规则
     * 
     * @param ignoreRule
     */
    public void setIgnoreRule(String ignoreRule)
    {
        this.ignoreRule = ignoreRule;
    }
    
    /**
     * 工单状态
     * @return String
     */
    public String getWorkStatus()
    {
        return workStatus;
    }
    
    /**
     * 设置工单状态
     * @param workStatus
     */
    public void setWorkStatus(String workStatus)
    {
        this.workStatus = workStatus;
    }

    /**
     * 添加轨迹
     * @param trackList
     */
    public void addTrackList(List<AlarmTrackInfo> trackList)
    {
        // A null or empty list is ignored, and no list is created for it.
        if (trackList == null || trackList.size() == 0)
            return;
        // Recreates the list if setTrackList stored null, so appending works from then on.
        if (this.trackList == null)
        {
            this.trackList = new ArrayList<AlarmTrackInfo>();
        }
        // Appends after the existing entries in the given order. The same objects are shared, not
        // copied.
        this.trackList.addAll(trackList);
    }

    /**
     * 添加轨迹项
     * @param trackInfo
     */
    public void addTrack(AlarmTrackInfo trackInfo)
    {
        if (this.trackList == null)
        {
            this.trackList = new ArrayList<AlarmTrackInfo>();
        }
        // A null trackInfo is appended as a null element, which ArrayList allows.
        this.trackList.add(trackInfo);
    }

    public long getFirstReceiveTime()
    {
        return firstReceiveTime;
    }

    public void setFirstReceiveTime(long firstReceiveTime)
    {
        this.firstReceiveTime = firstReceiveTime;
    }

    public String getAckComment()
    {
        return ackComment;
    }

    public void setAckComment(String ackComment)
    {
        this.ackComment = ackComment;
    }

    public ProcessDuration getProcessDuration()
    {
        return processDuration;
    }

    public void setProcessDuration(ProcessDuration processDuration)
    {
        this.processDuration = processDuration;
    }
    
    /**
     * 当source="threshold-checker"时返回creatorId，否则返回"source code"
     * @hidden
     * @return
     */
    public String getKeyword()
    {
        // This literal has the same value as SOURCE_CHECKER. Calling equals on the literal keeps a
        // null source from throwing.
        if ("threshold-checker".equals(source))
        {
            return creatorId;
        }
        // For source "snmp" and code "101" this gives "snmp 101". String concatenation writes a
        // null source or code as the text "null".
        return source + " " + code;
    }
}
