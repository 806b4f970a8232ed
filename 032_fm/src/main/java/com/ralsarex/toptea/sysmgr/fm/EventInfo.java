/*
 * Serializable holder for one alarm event: its code, source, content, managed-object id, time,
 * grade, ticket id, derived track list, creator fields, extra properties, confirmation flag,
 * ignore flags and processing time. The time is held as epoch milliseconds. setTimeStr writes it
 * into a "yyyy-MM-dd HH:mm:ss" text field, and setTime parses that field back. Because the format
 * stops at seconds, a round trip drops the millisecond part. For example, 12:00:00.750 comes back
 * as 12:00:00.000.
 */
package com.ralsarex.toptea.sysmgr.fm;

import com.ralsarex.toptea.sysmgr.data.DataInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * 事件OBJECT对象信息。
 * 
 */
public class EventInfo implements Serializable, DataInfo {

	/**
	 * 版本号。
	 */
	private static final long serialVersionUID = 0x01;

	/**
	 * 未知事件。
	 */
	public static final int ALERT_BY_UNKNOW = -0x01;

	/**
	 * 应用程序级告警。
	 */
	public static final int ALERT_BY_APPLICATION = 0x00;

	/**
	 * 阀值告警。
	 */
	public static final int ALERT_BY_THRESHOLD = 0x01;

	/**
	 * 设备代理告警。
	 */
	public static final int ALERT_BY_AGENT = 0x02;

	/**
	 * 网管升级。
	 */
	public static final int ALERT_BY_UPGRADE = 0x03;

	/**
	 * 趋势预警。
	 */
	public static final int ALERT_BY_TREND_FORECAST = 0x04;

	/**
	 * 告警代码。
	 */
	private String code;
	
	/**
	 * 告警源。
	 */
	private String source;
	
	/**
	 * 告警内容。
	 */
	private String content;
	
	/**
	 * 管理对象标识。
	 */
	private String moId;
	
	/**
	 * 告警时间。
	 */
	private long time;
	
	/**
	 * 告警等级。
	 */
	private int grade;
	
	/**
	 * 告警工单标识。
	 */
	private String caseId;
	
	/**
	 * 派生告警列表
	 */
	private ArrayList<AlarmTrackInfo> trackList = new ArrayList<AlarmTrackInfo>();
	
	/**
	 * 派单类型(1:人工派单;2:告警清除自动派单)。
	 */
	private int creatorType = -1;
	
	/**
	 * 派单者(记录接受人ID)。
	 */
	private String creatorId = "";
	
	/**
	 * 其他业务告警附加信息。
	 */
	private Properties additionalInfo = new Properties();
	
	/**
	 * 告警标识
	 */
	private String alarmId;
	
	/**
	 *1：确认；0：未确认；
	 */
	private int type = 0;//0：未确认
	
	/**
	 * 设置告警不处理标识 1：不处理业务合并；2：不处理派单过滤；4：不处理智能分析；8：不处理任务引擎；16：不处理遮蔽级联告警；32：不处理根源告警；64：处理全部
	 */
	private int ignoreType = 61;
	
	/**
	 * 业务合并设置不处理时的过滤条件
	 */
	private String ignoreRule;
	
	/**
	 * 告警处理时间
	 */
	private String processTime;
	
	/**
	 * Leaves creatorType at -1 and creatorId as an empty string.
	 */
	public EventInfo() {

	}

	/**
	 * Sets the creator type and creator id. All other fields keep their declared defaults.
	 */
	public EventInfo(int cType, String cId) {
		this.creatorType = cType;
		this.creatorId = cId;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return this.source;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return this.content;
	}

	public void setMoId(String moId) {
		this.moId = moId;
	}

	public String getMoId() {
		return this.moId;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return this.time;
	}
	
	public int getGrade() {
		return this.grade;
	}

	public String getCaseId() {
		return caseId;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public void setCaseId(String eventId) {
		this.caseId = eventId;
	}
	/**
	 * Returns the list object held by this event, so changes the caller makes show up here.
	 */
	public ArrayList<AlarmTrackInfo> getTrackList() {
		return trackList;
	}

	public void setTrackList(ArrayList<AlarmTrackInfo> trackList) {
		this.trackList = trackList;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public int getCreatorType() {
		return creatorType;
	}

	public void setCreatorType(int creatorType) {
		this.creatorType = creatorType;
	}

	/**
	 * Returns the held Properties object itself, so edits by the caller change this event.
	 */
	public Properties getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * Writes each entry as "key=value;". For example, {a=1, b=2} gives "a=1;b=2;", in the
	 * Properties' hash order rather than sorted order. A null map gives an empty string.
	 */
	public String getAdditionalInfoString() {
		StringBuffer sb = new StringBuffer();
		if (additionalInfo == null) return "";
		Set keys = additionalInfo.keySet();
		if (keys == null) return "";
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			// Keys are cast to String, so a Properties object filled with non-String keys through
			// its map methods would throw ClassCastException here.
			String key = (String)iter.next();
			String value = additionalInfo.getProperty(key);
			sb.append(key).append("=").append(value).append(";");
		}
		return sb.toString();
	}

	public void setAdditionalInfo(Properties additionalInfo) {
		this.additionalInfo = additionalInfo;
	}
	
	/**
	 * Stays null until setTimeStr is called. While it is null, setTime() does nothing.
	 */
	private String timeStr = null;
	
	/**
	 * Sets time from the stored time string, if any.
	 */
	public void setTime() {
		// A string that fails to parse is printed as a stack trace, and the existing time value is
		// kept.
		if (timeStr != null) {
			try {
				this.time = stringToLong(timeStr);
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores time as a formatted time string.
	 */
	public void setTimeStr() {
		this.timeStr = longToString(this.time);
	}
	
	/**
	 * long to String
	 * @param timeMillis
	 */
	private String longToString(long timeMillis) {
		// A new formatter is made on every call because SimpleDateFormat is not thread-safe. It
		// uses the JVM's default time zone.
		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// The long is boxed to a Long, and DateFormat.format treats a Number as epoch
		// milliseconds.
		return timeFormat.format(timeMillis);
	}
	
	/**
	 * String to Long
	 * @param timeString
	 * @throws ParseException 
	 */
	private long stringToLong(String timeString) throws ParseException {
		// Parses in the JVM's default time zone. A string that does not match the pattern throws
		// ParseException.
		SimpleDateFormat timeFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return timeFormat.parse(timeString).getTime();
	}

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The default of 61 is 1+4+8+16+32, meaning every flag below 64 is set except 2.
	 */
	public int getIgnoreType() {
		return ignoreType;
	}

	public void setIgnoreType(int ignoreType) {
		this.ignoreType = ignoreType;
	}

	public String getIgnoreRule() {
		return ignoreRule;
	}

	public void setIgnoreRule(String ignoreRule) {
		this.ignoreRule = ignoreRule;
	}

	public String getProcessTime() {
		return processTime;
	}

	public void setProcessTime(String processTime) {
		this.processTime = processTime;
	}
}
