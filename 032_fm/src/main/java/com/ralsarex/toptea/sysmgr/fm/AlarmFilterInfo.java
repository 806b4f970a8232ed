package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 告警过滤条件
 * 
 */
public class AlarmFilterInfo
		implements Cloneable
{
	
	/** 来源，多个分号分隔 */
	private String source;
	
	/** 告警码，多个分号分隔 */
	private String code;
	
	/** 发生开始时间 */
	private long startTime;
	
	/** 发生结束时间 */
	private long endTime;
	
	/** 告警级别 */
	private Integer grade;
	
	/** 告警级别操作符 */
	private String gradeOper;
	
	/** 查询多个告警级别 */
	private int[] grades;
	
	/** 告警级别是否是原始级别 */
	private boolean isOriginalGrade = false;
	
	/** 告警内容 */
	private String alarmContent;
	
	/** 工单标识 */
	private String workId;
	
	/** 对象标识 */
	private String[] moIds;
	
	/** 对象路径，支持层次查询，可支持多个路径 */
	private String[] paths;
	
	/** 对象排除路径，支持层次查询，可支持多个路径 */
	private String[] excludePaths;
	
	/** 销警人 */
	private String dischargeUser;
	
	/** 工单标识 */
	private String[] caseIds;
	
	/** 告警事件号 */
	private String[] alarmIds;
	
	/** 主要类型 */
	private Integer mainType;
	
	/** 拥有者 */
	private String ownerId;
	
	/** 位置 */
	private Integer position;
	
	/** 长度 */
	private Integer length;
	
	/** 转发告警的包含方式 */
	private int isIncludeFwdAlarm;
	
	/** Session标识 */
	private String sid;
	
	/** 是否包括附属告警 */
	private boolean includeAttach = true;
	
	/** 告警分类 */
	private int category = -1;

	/** 多个告警分类 */
	private int[] categories;
	
	/** 告警的确认状态 */
	private int ackStatus = -1;
	
	/** 告警确认人 */
	private String ackPerson;
	
	/** 告警确认时间开始范围 */
	private long ackTimeBegin;
	
	/** 告警确认时间结束范围 */
	private long ackTimeEnd;
	
	/** 接收时间开始范围 */
	private long receiveTimeBegin;
	
	/** 接收时间结束范围 */
	private long receiveTimeEnd;
	
	/** 相关告警类型 */
	private int type = 0;
	
	/** 相关告警状态 */
	private Integer state = 0;
	
	/** 查询全部告警 */
	public final static int ALL_ALARM = 0;
	
	/** 不包含转发告警 */
	public final static int NOT_INCLUDE_FWD_ALARM = 1;
	
	/** 仅包含转发告警 */
	public final static int FWD_ALARM_ONLY = 2;
	
	/** 条件告警的离摄类型，用于监控时的指定条件的离摄 */
	private int ignoreType = 61;
	
	/** 条件告警的离摄规则，用于监控时的指定条件的离摄 */
	private String ignoreRule;
	
	/** 用户标识，用于监控时的指定条件的离摄 */
	private String userId;
	
	/** 工作流状态 */
	private String[] workStatus;
	
	/** 工作流状态是否包含在集合中 */
	private boolean workStatusIn = true;
	
	/** 自定义sql */
	private String customSql;

	/** 自定义sql的值参数 */
	private List<Object> customValues;
	
	/** 时间单位：小时 */
	public final static int TIME_UNIT_HOUR = 0;
	
	/** 时间单位：天 */
	public final static int TIME_UNIT_DAY = 1;
	
	/** 最后N个时间单位 */
	private int occurTimeLastN;
	
	/** 时间单位 */
	private int occurTimeUnit;
	
	/** 首次发生 */
	private int firstOccurTimeLastN;
	/**
	 * Unit for firstOccurTimeLastN: TIME_UNIT_DAY means days, and any other value means hours.
	 */
	private int firstOccurTimeUnit;
	
	/** 末次发生 */
	private int lastOccurTimeLastN;
	/**
	 * Unit for lastOccurTimeLastN: TIME_UNIT_DAY means days, and any other value means hours.
	 */
	private int lastOccurTimeUnit;
	
	/** 销警时间最后N个时间单位 */
	private int dischargeTimeLastN;

	/** 销警时间单位 */
	private int dischargeTimeUnit;
	
	/** 销警时间开始范围 */
	private long dischargeTimeBegin;
	
	/** 销警时间结束范围 */
	private long dischargeTimeEnd;
	
	/** 发生时间开始范围 */
	private long firstOccurTimeBegin;
	
	/** 发生时间结束范围 */
	private long firstOccurTimeEnd;
	
	/** 最近发生时间开始范围 */
	private long lastOccurTimeBegin;
	
	/** 最近发生时间结束范围 */
	private long lastOccurTimeEnd;
	
	/** 对象类型 */
	private String[] moTypes;
	
	/** 配置管理 */
	private ConfigManager configManager;

	/**
	 * Getter for property 'alarmContent'.
	 * @return Value for property 'alarmContent'.
	 */
	public String getAlarmContent()
	{
		return alarmContent;
	}

	/**
	 * Setter for property 'alarmContent'.
	 * @param alarmContent Value to set for property 'alarmContent'.
	 */
	public void setAlarmContent( String alarmContent )
	{
		this.alarmContent = alarmContent;
	}

	/**
	 * Getter for property 'alarmIds'.
	 * @return Value for property 'alarmIds'.
	 */
	public String[] getAlarmIds()
	{
		return alarmIds;
	}

	/**
	 * Setter for property 'alarmIds'.
	 * @param alarmIds Value to set for property 'alarmIds'.
	 */
	public void setAlarmIds( String[] alarmIds )
	{
		this.alarmIds = alarmIds;
	}

	/**
	 * Getter for property 'code'.
	 * @return Value for property 'code'.
	 */
	public String getCode()
	{
		return code;
	}

	/**
	 * Setter for property 'code'.
	 * @param code Value to set for property 'code'.
	 */
	public void setCode( String code )
	{
		this.code = code;
	}

	/**
	 * Getter for property 'dischargeUser'.
	 * @return Value for property 'dischargeUser'.
	 */
	public String getDischargeUser()
	{
		return dischargeUser;
	}

	/**
	 * Setter for property 'dischargeUser'.
	 * @param dischargeUser Value to set for property 'dischargeUser'.
	 */
	public void setDischargeUser( String dischargeUser )
	{
		this.dischargeUser = dischargeUser;
	}

	/**
	 * Getter for property 'endTime'.
	 * @return Value for property 'endTime'.
	 */
	public long getEndTime()
	{
		return endTime;
	}

	/**
	 * Setter for property 'endTime'.
	 * @param endTime Value to set for property 'endTime'.
	 */
	public void setEndTime( long endTime )
	{
		this.endTime = endTime;
	}

	/**
	 * Getter for property 'grade'.
	 * @return Value for property 'grade'.
	 */
	public Integer getGrade()
	{
		return grade;
	}

	/**
	 * Setter for property 'grade'.
	 * @param grade Value to set for property 'grade'.
	 */
	public void setGrade( Integer grade )
	{
		this.grade = grade;
	}

	/**
	 * Getter for property 'mainType'.
	 * @return Value for property 'mainType'.
	 */
	public Integer getMainType()
	{
		return mainType;
	}

	/**
	 * Setter for property 'mainType'.
	 * @param main Value to set for property 'mainType'.
	 */
	public void setMain( Integer main )
	{
		// This sets the same field as setMainType.
		this.mainType = main;
	}

	/**
	 * Getter for property 'length'.
	 * @return Value for property 'length'.
	 */
	public Integer getLength()
	{
		return length;
	}

	/**
	 * Setter for property 'length'.
	 * @param length Value to set for property 'length'.
	 */
	public void setLength( Integer length )
	{
		this.length = length;
	}

	/**
	 * Getter for property 'moIds'.
	 * @return Value for property 'moIds'.
	 */
	public String[] getMoIds()
	{
		return moIds;
	}

	/**
	 * Setter for property 'moIds'.
	 * @param moIds Value to set for property 'moIds'.
	 */
	public void setMoIds( String[] moIds )
	{
		this.moIds = moIds;
	}

	/**
	 * Getter for property 'ownerId'.
	 * @return Value for property 'ownerId'.
	 */
	public String getOwnerId()
	{
		return ownerId;
	}

	/**
	 * Setter for property 'ownerId'.
	 * @param ownerId Value to set for property 'ownerId'.
	 */
	public void setOwnerId( String ownerId )
	{
		this.ownerId = ownerId;
	}

	/**
	 * Getter for property 'paths'.
	 * @return Value for property 'paths'.
	 */
	public String[] getPaths()
	{
		return paths;
	}

	/**
	 * Setter for property 'paths'.
	 * @param paths Value to set for property 'paths'.
	 */
	public void setPaths( String[] paths )
	{
		this.paths = paths;
	}

	/**
	 * Getter for property 'position'.
	 * @return Value for property 'position'.
	 */
	public Integer getPosition()
	{
		return position;
	}

	/**
	 * Setter for property 'position'.
	 * @param position Value to set for property 'position'.
	 */
	public void setPosition( Integer position )
	{
		this.position = position;
	}

	/**
	 * Getter for property 'source'.
	 * @return Value for property 'source'.
	 */
	public String getSource()
	{
		return source;
	}

	/**
	 * Setter for property 'source'.
	 * @param source Value to set for property 'source'.
	 */
	public void setSource( String source )
	{
		this.source = source;
	}

	/**
	 * Getter for property 'startTime'.
	 * @return Value for property 'startTime'.
	 */
	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Setter for property 'startTime'.
	 * @param startTime Value to set for property 'startTime'.
	 */
	public void setStartTime( long startTime )
	{
		this.startTime = startTime;
	}

	/**
	 * Getter for property 'state'.
	 * @return Value for property 'state'.
	 */
	public Integer getState()
	{
		return state;
	}

	/**
	 * Setter for property 'state'.
	 * @param state Value to set for property 'state'.
	 */
	public void setState( Integer state )
	{
		this.state = state;
	}

	/**
	 * Getter for property 'workId'.
	 * @return Value for property 'workId'.
	 */
	public String getWorkId()
	{
		return workId;
	}

	/**
	 * Getter for property 'caseIds'.
	 * @return Value for property 'caseIds'.
	 */
	public String[] getCaseIds()
	{
		return caseIds;
	}

	/**
	 * Setter for property 'workId'.
	 * @param workId Value to set for property 'workId'.
	 */
	public void setWorkId( String workId )
	{
		this.workId = workId;
	}

	/**
	 * Setter for property 'caseIds'.
	 * @param caseIds Value to set for property 'caseIds'.
	 */
	public void setCaseIds( String[] caseIds )
	{
		this.caseIds = caseIds;
	}

	/**
	 * Getter for property 'history'.
	 * @return Value for property 'history'.
	 */
	public boolean isHistory()
	{
		// State 1 means history and any other value means current. This throws
		// NullPointerException if state was set to null.
		if( state.intValue() == 1 )
			return true;
		return false;
	}

	/**
	 * Setter for property 'history'.
	 * @param history Value to set for property 'history'.
	 */
	public void setHistory( boolean history )
	{
		// This writes state, so it replaces any value given through setState.
		this.state = history ? 1 : 0;
	}

	/**
	 * Setter for property 'ignore'.
	 * @param ignore Value to set for property 'ignore'.
	 */
	public void setIgnore( boolean ignore )
	{
		// This writes type. isIgnore reads only type 1 as ignore, so other values given through
		// setType read as false.
		this.type = ignore ? 1 : 0;
	}
	
	/**
	 * Getter for property 'ignore'.
	 * @return Value for property 'ignore'.
	 */
	public boolean isIgnore()
	{
		if( type == 1 )
			return true;
		return false;
	}

	/**
	 * Getter for property 'grades'.
	 * @return Value for property 'grades'.
	 */
	public int[] getGrades()
	{
		return grades;
	}

	/**
	 * Setter for property 'grades'.
	 * @param grades Value to set for property 'grades'.
	 */
	public void setGrades( int[] grades )
	{
		this.grades = grades;
	}

	/**
	 * Setter for property 'mainType'.
	 * @param mainType Value to set for property 'mainType'.
	 */
	public void setMainType( Integer mainType )
	{
		this.mainType = mainType;
	}

	/**
	 * Getter for property 'byAlarmIdOnly'.
	 * @return Value for property 'byAlarmIdOnly'.
	 */
	public boolean isByAlarmIdOnly()
	{
		// At least one alarm id is required.
		if( alarmIds == null || alarmIds.length == 0 )
			return false;
		// Any of these fields being set means more than alarm ids is filtered. state only selects
		// history or current, so it is not counted here.
		if( source != null || caseIds != null || code != null || startTime != 0
			|| endTime != 0 || grade != null || alarmContent != null
			|| workId != null || moIds != null || paths != null
			|| dischargeUser != null || mainType != null || ownerId != null
			|| position != null || length != null )
			return false;
		return true;
	}

	/**
	 * Getter for property 'gradeOper'.
	 * @return Value for property 'gradeOper'.
	 */
	public String getGradeOper()
	{
		return gradeOper;
	}

	/**
	 * Setter for property 'gradeOper'.
	 * @param gradeOper Value to set for property 'gradeOper'.
	 */
	public void setGradeOper( String gradeOper )
	{
		this.gradeOper = gradeOper;
	}

	/**
	 * Getter for property 'isIncludeFwdAlarm'.
	 * @return Value for property 'isIncludeFwdAlarm'.
	 */
	public int isIncludeFwdAlarm()
	{
		return isIncludeFwdAlarm;
	}

	/**
	 * Setter for property 'isIncludeFwdAlarm'.
	 * @param isIncludeFwdAlarm Value to set for property 'isIncludeFwdAlarm'.
	 */
	public void setIncludeFwdAlarm( int isIncludeFwdAlarm )
	{
		// This sets the same field as setIsIncludeFwdAlarm. It expects ALL_ALARM,
		// NOT_INCLUDE_FWD_ALARM or FWD_ALARM_ONLY.
		this.isIncludeFwdAlarm = isIncludeFwdAlarm;
	}
	
	/**
	 * Setter for property 'isIncludeFwdAlarm'.
	 * @param isIncludeFwdAlarm Value to set for property 'isIncludeFwdAlarm'.
	 */
	public void setIsIncludeFwdAlarm( int isIncludeFwdAlarm )
	{
		this.isIncludeFwdAlarm = isIncludeFwdAlarm;
	}

	/**
	 * Getter for property 'originalGrade'.
	 * @return Value for property 'originalGrade'.
	 */
	public boolean isOriginalGrade()
	{
		return isOriginalGrade;
	}

	/**
	 * Setter for property 'originalGrade'.
	 * @param originalGrade Value to set for property 'originalGrade'.
	 */
	public void setOriginalGrade(boolean originalGrade)
	{
		this.isOriginalGrade = originalGrade;
	}

	/**
	 * Getter for property 'sid'.
	 *
	 * @return Value for property 'sid'.
	 */
	public String getSid()
	{
		return sid;
	}

	/**
	 * Setter for property 'sid'.
	 *
	 * @param sid Value to set for property 'sid'.
	 */
	public void setSid( String sid )
	{
		this.sid = sid;
	}

	/**
	 * Getter for property 'ackStatus'.
	 *
	 * @return Value for property 'ackStatus'.
	 */
	public int getAckStatus()
	{
		return ackStatus;
	}

	/**
	 * Setter for property 'ackStatus'.
	 *
	 * @param ackStatus Value to set for property 'ackStatus'.
	 */
	public void setAckStatus( int ackStatus )
	{
		this.ackStatus = ackStatus;
	}

	/**
	 * Getter for property 'includeAttach'.
	 *
	 * @return Value for property 'includeAttach'.
	 */
	public boolean isIncludeAttach()
	{
		return includeAttach;
	}

	/**
	 * Setter for property 'includeAttach'.
	 *
	 * @param includeAttach Value to set for property 'includeAttach'.
	 */
	public void setIncludeAttach( boolean includeAttach )
	{
		this.includeAttach = includeAttach;
	}

	/**
	 * Getter for property 'category'.
	 *
	 * @return Value for property 'category'.
	 */
	public int getCategory()
	{
		return category;
	}

	/**
	 * Setter for property 'category'.
	 *
	 * @param category Value to set for property 'category'.
	 */
	public void setCategory( int category )
	{
		this.category = category;
	}

	/**
	 * Getter for property 'ackPerson'.
	 *
	 * @return Value for property 'ackPerson'.
	 */
	public String getAckPerson()
	{
		return ackPerson;
	}

	/**
	 * Setter for property 'ackPerson'.
	 *
	 * @param ackPerson Value to set for property 'ackPerson'.
	 */
	public void setAckPerson( String ackPerson )
	{
		this.ackPerson = ackPerson;
	}

	/**
	 * Getter for property 'ackTimeBegin'.
	 *
	 * @return Value for property 'ackTimeBegin'.
	 */
	public long getAckTimeBegin()
	{
		return ackTimeBegin;
	}

	/**
	 * Setter for property 'ackTimeBegin'.
	 *
	 * @param ackTimeBegin Value to set for property 'ackTimeBegin'.
	 */
	public void setAckTimeBegin( long ackTimeBegin )
	{
		this.ackTimeBegin = ackTimeBegin;
	}

	/**
	 * Getter for property 'ackTimeEnd'.
	 *
	 * @return Value for property 'ackTimeEnd'.
	 */
	public long getAckTimeEnd()
	{
		return ackTimeEnd;
	}

	/**
	 * Setter for property 'ackTimeEnd'.
	 *
	 * @param ackTimeEnd Value to set for property 'ackTimeEnd'.
	 */
	public void setAckTimeEnd( long ackTimeEnd )
	{
		this.ackTimeEnd = ackTimeEnd;
	}

	/**
	 * Getter for property 'receiveTimeBegin'.
	 *
	 * @return Value for property 'receiveTimeBegin'.
	 */
	public long getReceiveTimeBegin()
	{
		return receiveTimeBegin;
	}

	/**
	 * Setter for property 'receiveTimeBegin'.
	 *
	 * @param receiveTimeBegin Value to set for property 'receiveTimeBegin'.
	 */
	public void setReceiveTimeBegin( long receiveTimeBegin )
	{
		this.receiveTimeBegin = receiveTimeBegin;
	}

	/**
	 * Getter for property 'receiveTimeEnd'.
	 *
	 * @return Value for property 'receiveTimeEnd'.
	 */
	public long getReceiveTimeEnd()
	{
		return receiveTimeEnd;
	}

	/**
	 * Setter for property 'receiveTimeEnd'.
	 *
	 * @param receiveTimeEnd Value to set for property 'receiveTimeEnd'.
	 */
	public void setReceiveTimeEnd( long receiveTimeEnd )
	{
		this.receiveTimeEnd = receiveTimeEnd;
	}

	/**
	 * Getter for property 'type'.
	 *
	 * @return Value for property 'type'.
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Setter for property 'type'.
	 *
	 * @param type Value to set for property 'type'.
	 */
	public void setType( int type )
	{
		this.type = type;
	}

	/**
	 * Getter for property 'ignoreType'.
	 *
	 * @return Value for property 'ignoreType'.
	 */
	public int getIgnoreType()
	{
		return ignoreType;
	}

	/**
	 * Setter for property 'ignoreType'.
	 *
	 * @param ignoreType Value to set for property 'ignoreType'.
	 */
	public void setIgnoreType( int ignoreType )
	{
		this.ignoreType = ignoreType;
	}

	/**
	 * Getter for property 'ignoreRule'.
	 *
	 * @return Value for property 'ignoreRule'.
	 */
	public String getIgnoreRule()
	{
		return ignoreRule;
	}

	/**
	 * Setter for property 'ignoreRule'.
	 *
	 * @param ignoreRule Value to set for property 'ignoreRule'.
	 */
	public void setIgnoreRule( String ignoreRule )
	{
		this.ignoreRule = ignoreRule;
	}

	/**
	 * Getter for property 'userId'.
	 *
	 * @return Value for property 'userId'.
	 */
	public String getUserId()
	{
		return userId;
	}

	/**
	 * Setter for property 'userId'.
	 *
	 * @param userId Value to set for property 'userId'.
	 */
	public void setUserId( String userId )
	{
		this.userId = userId;
	}

	/**
	 * Getter for property 'workStatus'.
	 *
	 * @return Value for property 'workStatus'.
	 */
	public String[] getWorkStatus()
	{
		return workStatus;
	}

	/**
	 * Setter for property 'workStatus'.
	 *
	 * @param workStatus Value to set for property 'workStatus'.
	 */
	public void setWorkStatus( String[] workStatus )
	{
		this.workStatus = workStatus;
	}

	/**
	 * Getter for property 'workStatusIn'.
	 *
	 * @return Value for property 'workStatusIn'.
	 */
	public boolean isWorkStatusIn()
	{
		return workStatusIn;
	}

	/**
	 * Setter for property 'workStatusIn'.
	 *
	 * @param workStatusIn Value to set for property 'workStatusIn'.
	 */
	public void setWorkStatusIn( boolean workStatusIn )
	{
		this.workStatusIn = workStatusIn;
	}

	/**
	 * Getter for property 'customSql'.
	 *
	 * @return Value for property 'customSql'.
	 */
	public String getCustomSql()
	{
		return customSql;
	}

	/**
	 * Setter for property 'customSql'.
	 *
	 * @param customSql Value to set for property 'customSql'.
	 */
	public void setCustomSql( String customSql )
	{
		this.customSql = customSql;
	}

	/**
	 * Getter for property 'customValues'.
	 *
	 * @return Value for property 'customValues'.
	 */
	public List<Object> getCustomValues()
	{
		return customValues;
	}

	/**
	 * Setter for property 'customValues'.
	 *
	 * @param customValues Value to set for property 'customValues'.
	 */
	public void setCustomValues( List<Object> customValues )
	{
		this.customValues = customValues;
	}

	/**
	 * Getter for property 'excludePaths'.
	 *
	 * @return Value for property 'excludePaths'.
	 */
	public String[] getExcludePaths()
	{
		return excludePaths;
	}

	/**
	 * Setter for property 'excludePaths'.
	 *
	 * @param excludePaths Value to set for property 'excludePaths'.
	 */
	public void setExcludePaths( String[] excludePaths )
	{
		this.excludePaths = excludePaths;
	}

	/**
	 * Getter for property 'occurTimeLastN'.
	 * @return Value for property 'occurTimeLastN'.
	 */
	public int getOccurTimeLastN()
	{
		return occurTimeLastN;
	}

	/**
	 * Setter for property 'occurTimeLastN'.
	 * @param occurTimeLastN Value to set for property 'occurTimeLastN'.
	 */
	public void setOccurTimeLastN( int occurTimeLastN )
	{
		this.occurTimeLastN = occurTimeLastN;
	}

	/**
	 * Getter for property 'occurTimeUnit'.
	 * @return Value for property 'occurTimeUnit'.
	 */
	public int getOccurTimeUnit()
	{
		return occurTimeUnit;
	}

	/**
	 * Setter for property 'occurTimeUnit'.
	 * @param occurTimeUnit Value to set for property 'occurTimeUnit'.
	 */
	public void setOccurTimeUnit( int occurTimeUnit )
	{
		this.occurTimeUnit = occurTimeUnit;
	}
	
	/**
	 * Getter for property 'occurTimeInterval'.
	 * @return Value for property 'occurTimeInterval'.
	 */
	public long getOccurTimeInterval()
	{
		// Any unit other than TIME_UNIT_DAY counts as hours. Seconds times N is multiplied as int
		// before it widens to long, so N must stay at or below 24855 for days or 596523 for hours.
		// For example, 3 days gives 86400 * 3 * 1000 = 259200000 ms, and 2 hours gives 7200000 ms.
		return (occurTimeUnit == TIME_UNIT_DAY ? 3600 * 24 : 3600)
			* occurTimeLastN * 1000l;
	}
	
	/**
	 * Getter for property 'firstOccurTimeInterval'.
	 * @return Value for property 'firstOccurTimeInterval'.
	 */
	public long getFirstOccurTimeInterval()
	{
		// Same rule as the occurrence interval, driven by firstOccurTimeUnit and
		// firstOccurTimeLastN.
		return (firstOccurTimeUnit == TIME_UNIT_DAY ? 3600 * 24 : 3600)
			* firstOccurTimeLastN * 1000l;
	}
	
	/**
	 * Getter for property 'lastOccurTimeInterval'.
	 * @return Value for property 'lastOccurTimeInterval'.
	 */
	public long getLastOccurTimeInterval()
	{
		// Same rule as the occurrence interval, driven by lastOccurTimeUnit and
		// lastOccurTimeLastN.
		return (lastOccurTimeUnit == TIME_UNIT_DAY ? 3600 * 24 : 3600)
			* lastOccurTimeLastN * 1000l;
	}

	/**
	 * Getter for property 'dischargeTimeLastN'.
	 * @return Value for property 'dischargeTimeLastN'.
	 */
	public int getDischargeTimeLastN()
	{
		return dischargeTimeLastN;
	}

	/**
	 * Setter for property 'dischargeTimeLastN'.
	 * @param dischargeTimeLastN Value to set for property 'dischargeTimeLastN'.
	 */
	public void setDischargeTimeLastN( int dischargeTimeLastN )
	{
		this.dischargeTimeLastN = dischargeTimeLastN;
	}

	/**
	 * Getter for property 'dischargeTimeInterval'.
	 * @return Value for property 'dischargeTimeInterval'.
	 */
	public long getDischargeTimeInterval()
	{
		// Same rule as the occurrence interval; 1 day gives 86400000 ms and 5 hours gives 18000000
		// ms.
		return (dischargeTimeUnit == TIME_UNIT_DAY ? 3600 * 24 : 3600)
			* dischargeTimeLastN * 1000l;
	}

	/**
	 * Getter for property 'dischargeTimeUnit'.
	 *
	 * @return Value for property 'dischargeTimeUnit'.
	 */
	public int getDischargeTimeUnit()
	{
		return dischargeTimeUnit;
	}

	/**
	 * Setter for property 'dischargeTimeUnit'.
	 *
	 * @param dischargeTimeUnit Value to set for property 'dischargeTimeUnit'.
	 */
	public void setDischargeTimeUnit( int dischargeTimeUnit )
	{
		this.dischargeTimeUnit = dischargeTimeUnit;
	}

	/**
	 * Getter for property 'categories'.
	 *
	 * @return Value for property 'categories'.
	 */
	public int[] getCategories()
	{
		return categories;
	}

	/**
	 * Setter for property 'categories'.
	 *
	 * @param categories Value to set for property 'categories'.
	 */
	public void setCategories( int[] categories )
	{
		this.categories = categories;
	}

	/**
	 * Getter for property 'dischargeTimeBegin'.
	 *
	 * @return Value for property 'dischargeTimeBegin'.
	 */
	public long getDischargeTimeBegin()
	{
		return dischargeTimeBegin;
	}

	/**
	 * Setter for property 'dischargeTimeBegin'.
	 *
	 * @param dischargeTimeBegin Value to set for property 'dischargeTimeBegin'.
	 */
	public void setDischargeTimeBegin( long dischargeTimeBegin )
	{
		this.dischargeTimeBegin = dischargeTimeBegin;
	}

	/**
	 * Getter for property 'dischargeTimeEnd'.
	 *
	 * @return Value for property 'dischargeTimeEnd'.
	 */
	public long getDischargeTimeEnd()
	{
		return dischargeTimeEnd;
	}

	/**
	 * Setter for property 'dischargeTimeEnd'.
	 *
	 * @param dischargeTimeEnd Value to set for property 'dischargeTimeEnd'.
	 */
	public void setDischargeTimeEnd( long dischargeTimeEnd )
	{
		this.dischargeTimeEnd = dischargeTimeEnd;
	}
	
	/**
	 * 检查是否满足指定的AlarmInfo
	 * @param info
	 * @param excludeAttribute 不参与检查的属性
	 * @return
	 */
	public boolean checkAlarm( AlarmInfo info, int excludeAttribute )
	{
		// Checks run in this order and stop at the first failure. Path, type, source, code and the
		// time ranges are always checked. excludeAttribute leaves out one group: 0 skips grade, 3
		// category, 2 ack status, and 5 both forwarding and work status. Any other value checks
		// everything.
		if( !checkMoPath( info.getPath() ) )
			return false;
		if( !checkMoType( info.getMoId() ) )
			return false;
		if( !checkAlarmSource( info.getSource() ) )
			return false;
		if( !checkAlarmCode( info.getCode() ) )
			return false;
		if( !checkOccurTime( info.getFirstOccurTime(), info.getLastOccurTime() ) )
			return false;
		if( !checkDischargeTime( info.getDischargeTime() ) )
			return false;

		if( excludeAttribute != 0 ) {
			if( !checkAlarmGrade( info.getOriginalGrade(), info.getCurrentGrade() ) )
				return false;
		}
		if( excludeAttribute != 3 ) {
			if( !checkAlarmCategory( info.getCategory() ) )
				return false;
		}
		if( excludeAttribute != 2 ) {
			if( !checkAlarmAckStatus( info.getAckStatus() ) )
				return false;
		}
		if( excludeAttribute != 5 ) {
			if( !checkAlarmTransStatus( info.getWorkId() ) )
				return false;
		}
		// This shares code 5 with the forwarding check, so both are skipped together.
		if( excludeAttribute != 5 ) {
			if( !checkWorkStatus( info.getWorkStatus() ) )
				return false;
		}
		return true;
	}

	public boolean checkOccurTime( long firstOccurTime, long lastOccurTime ) {
		// A zero or negative bound turns that side off. Start is compared with the last occurrence
		// and end with the first, so an alarm passes when its span from first to last occurrence
		// touches the range at all. With start 100 and end 200, an alarm seen from 50 to 120
		// passes.
		if( startTime > 0 ) {
			if( lastOccurTime < startTime )
				return false;
		}
		if( endTime > 0 ) {
			if( firstOccurTime > endTime )
				return false;
		}
		if( occurTimeLastN > 0 ) {
			// The window is measured back from the current clock on every call, so the same alarm
			// can pass now and fail later.
			if( lastOccurTime < System.currentTimeMillis() - getOccurTimeInterval() )
				return false;
		}
		if( firstOccurTimeLastN > 0 ) {
			if( firstOccurTime < System.currentTimeMillis() - getFirstOccurTimeInterval() )
				return false;
		}
		if( lastOccurTimeLastN > 0 ) {
			if( lastOccurTime < System.currentTimeMillis() - getLastOccurTimeInterval() )
				return false;
		}
		return true;
	}

	public boolean checkDischargeTime( long dischargeTime ) {
		// Begin is inclusive and end is exclusive, and a zero or negative value turns each bound
		// off. With begin 100 and end 200, a discharge time of 100 passes and 200 fails.
		if( dischargeTimeBegin > 0 ) {
			if( dischargeTime < dischargeTimeBegin )
				return false;
		}
		if( dischargeTimeEnd > 0 ) {
			if( dischargeTime >= dischargeTimeEnd )
				return false;
		}
		if( dischargeTimeLastN > 0 ) {
			if( dischargeTime < System.currentTimeMillis() - getDischargeTimeInterval() )
				return false;
		}
		return true;
	}

	public boolean checkMoPath( String moPath )
	{
		if( paths != null && paths.length > 0 )
		{
			boolean pass = false;
			for( int i = 0; i < paths.length; i++ )
			{
				// This matches the path itself or any descendant. The dot keeps "a.b" from
				// matching "a.bc" while still matching "a.b.c". moPath must be non-null whenever
				// paths or excludePaths are set.
				if(moPath.equals(paths[i]) 
						|| moPath.startsWith( paths[i] + "." ))
				{
					pass = true;
					break;
				}
			}
			if( !pass )
				return false;
		}
		// Exclusion runs after inclusion and wins. With paths {"a"} and excludePaths {"a.b"},
		// "a.b.c" fails and "a.c" passes.
		if( excludePaths != null && excludePaths.length > 0 ) {
			for( int i = 0; i < excludePaths.length; i++ ) {
				if(moPath.equals(excludePaths[i])
						|| moPath.startsWith(excludePaths[i] + "." )) {
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean checkMoType( String moId )
	{
		if( moTypes != null && moTypes.length > 0 )
		{
			// The manager is looked up once from the context attribute "configManager" and kept in
			// this instance. A clone shares the same reference.
			if( configManager == null )
			{
				configManager = (ConfigManager)Context.getContext().getAttribute( "configManager" );
			}
			
			MoInfo mo = configManager.findMoById(moId);
			// An object id the config manager does not know never passes a type filter.
			if( mo == null )
				return false;
			String moType = mo.getType().getType();
			
			// The check passes as soon as isBaseType accepts any listed type against the object's
			// type.
			for( int i = 0; i < moTypes.length; i++ )
			{
				if( configManager.isBaseType( moTypes[i], moType ) )
					return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 检查告警级别是否满足过滤条件
	 * @param originalGrade
	 * @param currentGrade
	 * @return
	 */
	public boolean checkAlarmGrade( int originalGrade, int currentGrade )
	{
		// 使用原始告警级别进行过滤
		int grade = this.isOriginalGrade ? originalGrade : currentGrade;
		
		// The grade list and the threshold below are both applied, so an alarm must be in the list
		// and also meet the threshold. With grades {3,4}, grade 4 and ">=", an alarm of grade 4
		// passes and grade 3 fails.
		if( grades != null && grades.length > 0 )
		{
			boolean pass = false;
			for( int i = 0; i < grades.length; i++ )
			{
				if( grade == grades[i] )
				{
					pass = true;
					break;
				}
			}
			if( !pass )
				return false;
		}
		if( this.grade != null )
		{
			// Each recognised operator returns at once, so after this point only the list above
			// can still reject the alarm. "!=" and "<>" mean the same thing.
			if( ">".equals(gradeOper) )
			{
				if( grade > this.grade )
					return true;
				else
					return false;
			}
			if( ">=".equals(gradeOper) )
			{
				if( grade >= this.grade )
					return true;
				else
					return false;
			}
			if( "<".equals(gradeOper) )
			{
				if( grade < this.grade )
					return true;
				else
					return false;
			}
			if( "<=".equals(gradeOper) )
			{
				if( grade <= this.grade )
					return true;
				else
					return false;
			}
			if( "=".equals(gradeOper) )
			{
				if( grade == this.grade )
					return true;
				else 
					return false;
			}
			if( "!=".equals(gradeOper) )
			{
				if( grade != this.grade )
					return true;
				else 
					return false;
			}
			if( "<>".equals(gradeOper) )
			{
				if( grade != this.grade )
					return true;
				else 
					return false;
			}
			
			// 未指定操作符时按不低于该级别过滤
			if( grade < this.grade )
				return false;
		}
		return true;
	}
	
	/**
	 * 是否等于属性所指定的告警来源
	 * @param source
	 * @return
	 */
	public boolean checkAlarmSource( String source )
	{
		if( this.source != null && this.source.length() > 0 )
		{
			// The filter string is split on ";" and each part must match exactly and
			// case-sensitively. A null or empty filter lets every source through. The argument
			// must be non-null when a filter is set. split drops trailing empty parts, so "a;b;"
			// lists only "a" and "b".
			String[] sources = this.source.split(";");
			for( int i = 0; i < sources.length; i++ )
			{
				if( source.equals(sources[i]) )
					return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 是否等于属性所指定的告警码
	 * @param code
	 * @return
	 */
	public boolean checkAlarmCode( String code )
	{
		if( this.code != null && this.code.length() > 0 )
		{
			// Same rules as the source check: split on ";", exact match, and a null or empty
			// filter passes all. The argument must be non-null when a filter is set.
			String[] codes = this.code.split(";");
			for( int i = 0; i < codes.length; i++ )
			{
				if( code.equals(codes[i]) )
					return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * 检查工单状态
	 * @param workStatus
	 * @return
	 */
	public boolean checkWorkStatus( String workStatus )
	{
		// 工单状态查询条件不为空
		if( this.workStatus != null && this.workStatus.length > 0 ) {
			// workStatusIn true keeps only the listed statuses, and false drops them. A null alarm
			// status never equals an entry, so it fails the first form and passes the second. The
			// entries themselves must be non-null.
			if( workStatusIn )
			{
				for( int i = 0; i < this.workStatus.length; i++ ) {
					if( this.workStatus[i].equals(workStatus) )
						return true;
				}
				return false;
			}
			else
			{
				for( int i = 0; i < this.workStatus.length; i++ ) {
					if( this.workStatus[i].equals(workStatus) )
						return false;
				}
				return true;
			}	
		}
		return true;
	}

	/**
	 * 检查告警的确认状态
	 *
	 * @param ackStatus
	 * @return
	 */
	public boolean checkAlarmAckStatus(int ackStatus) {
		// 过滤条件的ackStatus不为-1
		if (this.ackStatus != AlarmInfo.ACK_STATUS_ALL) {
			// Any value other than -1 demands an exact match with the alarm's status.
			if (this.ackStatus != AlarmInfo.ACK_STATUS_ALL) {
				// 需要判断ackStatus是否相等，不相等返回false
				if (this.ackStatus != ackStatus) {
					return false;
				}
			} else {
				// 不需要判断
				return true;
			}
		}
		return true;
	}

	/**
	 * 检查是否满足所要求的转发或相关
	 *
	 * @param workId
	 * @return
	 */
	public boolean checkAlarmTransStatus( String workId ) {
		// ALL_ALARM passes everything. FWD_ALARM_ONLY needs a non-empty workId, and
		// NOT_INCLUDE_FWD_ALARM needs it null or empty. Any other mode value rejects every alarm.
		if (isIncludeFwdAlarm == ALL_ALARM) {
			return true;
		} else if (isIncludeFwdAlarm == FWD_ALARM_ONLY) {
			// workId != null and workId.length > 0
			if (workId == null || workId.length() <= 0)
				return false;
		} else if (isIncludeFwdAlarm == NOT_INCLUDE_FWD_ALARM) {
			// workId == null or workId.length == 0
			if (workId != null && workId.length() > 0)
				return false;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 检查指定的告警分类是否满足过滤条件
	 *
	 * @param category
	 * @return
	 */
	public boolean checkAlarmCategory(int category) {
		// Category 2 is dropped when includeAttach is false, before the other rules run. The
		// single category and the category list both apply, so an alarm must satisfy each one that
		// is set. A single category of -1 means any.
		if (!this.includeAttach) {
			// 不包含附属告警
			if (category == AlarmInfo.ALARM_CATEGORY_ATTACH)
				return false;
		}

		// 查询单个分类
		if (this.category != AlarmInfo.ALARM_CATEGORY_ALL) {
			// 指定了告警分类，并且告警不满足该分类要求
			if (category != this.category)
				return false;
		}

		// 查询多个分类
		if (categories != null && categories.length > 0) {
			boolean ret = false;
			for (int i = 0, n = categories.length; i < n; i++) {
				if (category == categories[i]) {
					ret = true;
					break;
				}
			}
			if (ret == false)
				return false;
		}

		return true;
	}

	/**
	 * 复制当前的AlarmFilterInfo对象
	 * @return
	 * @throws CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly. The arrays below are copied so that edits to one
		// filter's arrays do not show in the other. moTypes and configManager stay shared.
		AlarmFilterInfo filter = (AlarmFilterInfo) super.clone();
		if( alarmIds != null )
			filter.setAlarmIds( alarmIds.clone() );
		if( caseIds != null )
			filter.setCaseIds( caseIds.clone() );
		if( categories != null )
			filter.setCategories( categories.clone() );
		if( customValues != null ) {
			// Timestamp is mutable, so each one is copied; other values are shared as they are.
			List<Object> customValues = new ArrayList<>();
			for( int i = 0; i < this.customValues.size(); i++ ) {
				Object value = this.customValues.get( i );
				if( value instanceof Timestamp ) {
					customValues.add( ((Timestamp)value).clone() );
				} else {
					customValues.add( value );
				}
			}
			filter.setCustomValues( customValues );
		}
		if( excludePaths != null ) {
			filter.setExcludePaths( excludePaths.clone() );
		}
		if( grades != null )
			filter.setGrades( grades.clone() );
		if( moIds != null )
			filter.setMoIds( moIds.clone() );
		if( paths != null )
			filter.setPaths( paths.clone() );
		if( workStatus != null ) {
			filter.setWorkStatus( workStatus.clone() );
		}

		return filter;
	}
	
	/**
	 * 测试模块
	 * @param args
	 */
	public static void main( String[] args ) throws CloneNotSupportedException
	{
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setPosition( 100 );
		
		// This prints "100 200", because a change on the copy does not reach the original.
		AlarmFilterInfo filter1 = (AlarmFilterInfo)filter.clone();
		filter1.setPosition( 200 );
		System.out.println( filter.getPosition() + " " + filter1.getPosition() );
	}

	/**
	 * Getter for property 'moTypes'.
	 *
	 * @return Value for property 'moTypes'.
	 */
	public String[] getMoTypes()
	{
		return moTypes;
	}

	/**
	 * Setter for property 'moTypes'.
	 *
	 * @param moTypes Value to set for property 'moTypes'.
	 */
	public void setMoTypes( String[] moTypes )
	{
		this.moTypes = moTypes;
	}

	/**
	 * Getter for property 'firstOccurTimeBegin'.
	 *
	 * @return Value for property 'firstOccurTimeBegin'.
	 */
	public long getFirstOccurTimeBegin()
	{
		return firstOccurTimeBegin;
	}

	/**
	 * Setter for property 'firstOccurTimeBegin'.
	 *
	 * @param firstOccurTimeBegin Value to set for property 'firstOccurTimeBegin'.
	 */
	public void setFirstOccurTimeBegin( long firstOccurTimeBegin )
	{
		this.firstOccurTimeBegin = firstOccurTimeBegin;
	}

	/**
	 * Getter for property 'firstOccurTimeEnd'.
	 *
	 * @return Value for property 'firstOccurTimeEnd'.
	 */
	public long getFirstOccurTimeEnd()
	{
		return firstOccurTimeEnd;
	}

	/**
	 * Setter for property 'firstOccurTimeEnd'.
	 *
	 * @param firstOccurTimeEnd Value to set for property 'firstOccurTimeEnd'.
	 */
	public void setFirstOccurTimeEnd( long firstOccurTimeEnd )
	{
		this.firstOccurTimeEnd = firstOccurTimeEnd;
	}

	/**
	 * Getter for property 'lastOccurTimeBegin'.
	 *
	 * @return Value for property 'lastOccurTimeBegin'.
	 */
	public long getLastOccurTimeBegin()
	{
		return lastOccurTimeBegin;
	}

	/**
	 * Setter for property 'lastOccurTimeBegin'.
	 *
	 * @param lastOccurTimeBegin Value to set for property 'lastOccurTimeBegin'.
	 */
	public void setLastOccurTimeBegin( long lastOccurTimeBegin )
	{
		this.lastOccurTimeBegin = lastOccurTimeBegin;
	}

	/**
	 * Getter for property 'lastOccurTimeEnd'.
	 *
	 * @return Value for property 'lastOccurTimeEnd'.
	 */
	public long getLastOccurTimeEnd()
	{
		return lastOccurTimeEnd;
	}

	/**
	 * Setter for property 'lastOccurTimeEnd'.
	 *
	 * @param lastOccurTimeEnd Value to set for property 'lastOccurTimeEnd'.
	 */
	public void setLastOccurTimeEnd( long lastOccurTimeEnd )
	{
		this.lastOccurTimeEnd = lastOccurTimeEnd;
	}

	/**
	 * Getter for property 'firstOccurTimeLastN'.
	 *
	 * @return Value for property 'firstOccurTimeLastN'.
	 */
	public int getFirstOccurTimeLastN()
	{
		return firstOccurTimeLastN;
	}

	/**
	 * Setter for property 'firstOccurTimeLastN'.
	 *
	 * @param firstOccurTimeLastN Value to set for property 'firstOccurTimeLastN'.
	 */
	public void setFirstOccurTimeLastN( int firstOccurTimeLastN )
	{
		this.firstOccurTimeLastN = firstOccurTimeLastN;
	}

	/**
	 * Getter for property 'firstOccurTimeUnit'.
	 *
	 * @return Value for property 'firstOccurTimeUnit'.
	 */
	public int getFirstOccurTimeUnit()
	{
		return firstOccurTimeUnit;
	}

	/**
	 * Setter for property 'firstOccurTimeUnit'.
	 *
	 * @param firstOccurTimeUnit Value to set for property 'firstOccurTimeUnit'.
	 */
	public void setFirstOccurTimeUnit( int firstOccurTimeUnit )
	{
		this.firstOccurTimeUnit = firstOccurTimeUnit;
	}

	/**
	 * Getter for property 'lastOccurTimeLastN'.
	 *
	 * @return Value for property 'lastOccurTimeLastN'.
	 */
	public int getLastOccurTimeLastN()
	{
		return lastOccurTimeLastN;
	}

	/**
	 * Setter for property 'lastOccurTimeLastN'.
	 *
	 * @param lastOccurTimeLastN Value to set for property 'lastOccurTimeLastN'.
	 */
	public void setLastOccurTimeLastN( int lastOccurTimeLastN )
	{
		this.lastOccurTimeLastN = lastOccurTimeLastN;
	}

	/**
	 * Getter for property 'lastOccurTimeUnit'.
	 *
	 * @return Value for property 'lastOccurTimeUnit'.
	 */
	public int getLastOccurTimeUnit()
	{
		return lastOccurTimeUnit;
	}

	/**
	 * Setter for property 'lastOccurTimeUnit'.
	 *
	 * @param lastOccurTimeUnit Value to set for property 'lastOccurTimeUnit'.
	 */
	public void setLastOccurTimeUnit( int lastOccurTimeUnit )
	{
		this.lastOccurTimeUnit = lastOccurTimeUnit;
	}
}
