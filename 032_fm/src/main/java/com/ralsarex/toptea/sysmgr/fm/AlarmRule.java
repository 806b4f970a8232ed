/*
 * Wraps an AlarmFilterInfo with an id, a status, timestamps and a description, and exposes the
 * filter's criteria as flat values, mostly ';'-separated strings. Each setX parses its string into
 * the filter's array or time fields, and the matching getX rebuilds a string from them, so this
 * class can be filled from and saved to text-based storage. The filter is the only store of the
 * criteria: every filter-backed accessor reads or writes it directly. Matching an alarm is passed
 * to the filter through checkAlarm.
 */
package com.ralsarex.toptea.sysmgr.fm;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AlarmRule {
	/**
	 * Values stored in status. Nothing in this class checks status against these two values.
	 */
	public static final int STATUS_ACTIVE = 0;
	public static final int STATUS_DISABLE = 1;
	
	private String id;
	private int status;
	private Date createTime;
	private Date modifyTime;
	private String desc;

	/**
	 * Created eagerly so that every delegating setter can be called straight after construction.
	 * If setFilter is given null, later delegating calls will throw NullPointerException.
	 */
	private AlarmFilterInfo filter = new AlarmFilterInfo();

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(final Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(final Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(final String desc) {
		this.desc = desc;
	}

	public AlarmFilterInfo getFilter() {
		return filter;
	}

	public void setFilter(final AlarmFilterInfo filter) {
		this.filter = filter;
	}

	/**
	 * A null or empty value clears the paths to null, so getIncludeMoPath then returns null. For
	 * example, "a;b" becomes the array {a, b}, which joins back to "a;b".
	 */
	public void setIncludeMoPath(final String includeMoPath) {
		if (includeMoPath != null && includeMoPath.length() > 0) {
			filter.setPaths(includeMoPath.split(";"));
		} else {
			filter.setPaths(null);
		}
	}

	public String getIncludeMoPath() {
		return _join(filter.getPaths(), ";");
	}

	/**
	 * Handles excluded paths the same way as included paths, including clearing them on null or
	 * empty input.
	 */
	public void setExcludeMoPath(final String excludeMoPath) {
		if (excludeMoPath != null && excludeMoPath.length() > 0) {
			filter.setExcludePaths(excludeMoPath.split(";"));
		} else {
			filter.setExcludePaths(null);
		}
	}

	public String getExcludeMoPath() {
		return _join(filter.getExcludePaths(), ";");
	}

	/**
	 * Unlike the path setters, a null or empty value leaves the existing MO types unchanged
	 * instead of clearing them.
	 */
	public void setMoType(final String moType) {
		if (moType != null && moType.length() > 0) {
			filter.setMoTypes(moType.split(";"));
		}
	}

	public String getMoType() {
		return _join(filter.getMoTypes(), ";");
	}

	/**
	 * Each token must parse as an int. "1;3" gives {1, 3}, while a token such as "x" or an empty
	 * token (from ";;") throws NumberFormatException before the filter is touched. Null or empty
	 * input leaves the grades unchanged.
	 */
	public void setAlarmGrade(final String alarmGrade) {
		if (alarmGrade != null && alarmGrade.length() > 0) {
			final String[] temp = alarmGrade.split(";");
			final int[] grades = new int[temp.length];
			for (int i = 0; i < grades.length; i++) {
				grades[i] = Integer.parseInt(temp[i]);
			}
			filter.setGrades(grades);
		}
	}

	public String getAlarmGrade() {
		return _join2(filter.getGrades(), ";");
	}

	public void setAlarmState(final int state) {
		filter.setState(state);
	}

	public int getAlarmState() {
		return filter.getState();
	}

	public void setAlarmAckStatus(final int ackStatus) {
		filter.setAckStatus(ackStatus);
	}

	public int getAlarmAckStatus() {
		return filter.getAckStatus();
	}

	/**
	 * The transfer status is stored in the filter's includeFwdAlarm field, and the getter returns
	 * it as an int.
	 */
	public void setAlarmTransStatus(final int transStatus) {
		filter.setIncludeFwdAlarm(transStatus);
	}

	public int getAlarmTransStatus() {
		return filter.isIncludeFwdAlarm();
	}

	/**
	 * Parsed like setAlarmGrade, with the same failure and no-change rules.
	 */
	public void setAlarmCategory(final String category) {
		if (category != null && category.length() > 0) {
			final String[] temp = category.split(";");
			final int[] categories = new int[temp.length];
			for (int i = 0; i < categories.length; i++) {
				categories[i] = Integer.parseInt(temp[i]);
			}
			filter.setCategories(categories);
		}
	}

	public String getAlarmCategory() {
		return _join2(filter.getCategories(), ";");
	}

	public void setAlarmSource(final String source) {
		filter.setSource(source);
	}

	public String getAlarmSource() {
		return filter.getSource();
	}

	public void setAlarmCode(final String code) {
		filter.setCode(code);
	}

	public String getAlarmCode() {
		return filter.getCode();
	}

	/**
	 * A non-empty value also sets workStatusIn to true. Null or empty input changes neither the
	 * list nor the flag.
	 */
	public void setWorkStatus(final String workStatus) {
		if (workStatus != null && workStatus.length() > 0) {
			filter.setWorkStatus(workStatus.split(";"));
			filter.setWorkStatusIn(true);
		}
	}

	public String getWorkStatus() {
		return _join(filter.getWorkStatus(), ";");
	}
	
	// format: "B:<begin>;E:<end>;H:<n>" or "D:<n>" for the last n hours/days
	public void setAlarmOccurTime(final String alarmOccurTime) {
		// Each ';' token is split on ':' and dispatched by its key. For example, "B:100;H:6" sets
		// start time 100, the hour unit and last-n 6. Tokens with an unknown key are skipped. A
		// known key with no ':' value throws ArrayIndexOutOfBoundsException, and a non-numeric
		// value throws NumberFormatException. When a key repeats, the later token overwrites the
		// earlier one.
		if (alarmOccurTime != null && alarmOccurTime.length() > 0) {
			final String[] temp = alarmOccurTime.split(";");
			for(int i = 0; i < temp.length; i++){
				final String temp2[] = temp[i].split(":");
				if(temp2[0].equals("B"))
					filter.setStartTime(Long.parseLong(temp2[1]));
				else if(temp2[0].equals("E"))
					filter.setEndTime(Long.parseLong(temp2[1]));
				else if(temp2[0].equals("H")){
					filter.setOccurTimeUnit(AlarmFilterInfo.TIME_UNIT_HOUR);
					filter.setOccurTimeLastN(Integer.parseInt(temp2[1]));
				}
				else if(temp2[0].equals("D")){
					filter.setOccurTimeUnit(AlarmFilterInfo.TIME_UNIT_DAY);
					filter.setOccurTimeLastN(Integer.parseInt(temp2[1]));
				}
			}
		}
	}

	/**
	 * Rebuilds the string that setAlarmOccurTime parses. Only values above zero are written, and
	 * any unit other than the day unit prints as "H". For example, start 100, end 0 and last-n 6
	 * in hours gives "B:100;H:6". If all three values are zero or less, the result is null rather
	 * than an empty string.
	 */
	public String getAlarmOccurTime() {
		final StringBuffer buf = new StringBuffer();
		long beginTime = filter.getStartTime();
		if(beginTime > 0){
			buf.append("B:").append(beginTime).append(";");
		}
		long endTime = filter.getEndTime();
		if(endTime > 0){
			buf.append("E:").append(endTime).append(";");
		}
		int timeLastN = filter.getOccurTimeLastN();
		if(timeLastN > 0){
			int timeUnit = filter.getOccurTimeUnit();
			buf.append(timeUnit == AlarmFilterInfo.TIME_UNIT_DAY ? "D" : "H");
			buf.append(":").append(timeLastN).append(";");
		}
		if(buf.length() > 0){
			//delete the last separator
			buf.deleteCharAt(buf.length() - 1);
			return buf.toString();
		}else{
			return null;
		}
	}
	
	/**
	 * Same format and rules as setAlarmOccurTime, but writes the filter's first-occurrence fields.
	 */
	public void setAlarmFirstOccurTime(final String alarmFirstOccurTime) {
		if (alarmFirstOccurTime != null && alarmFirstOccurTime.length() > 0) {
			final String[] temp = alarmFirstOccurTime.split(";");
			for(int i = 0; i < temp.length; i++){
				final String temp2[] = temp[i].split(":");
				if(temp2[0].equals("B"))
					filter.setFirstOccurTimeBegin(Long.parseLong(temp2[1]));
				else if(temp2[0].equals("E"))
					filter.setFirstOccurTimeEnd(Long.parseLong(temp2[1]));
				else if(temp2[0].equals("H")){
					filter.setFirstOccurTimeUnit(AlarmFilterInfo.TIME_UNIT_HOUR);
					filter.setFirstOccurTimeLastN(Integer.parseInt(temp2[1]));
				}
				else if(temp2[0].equals("D")){
					filter.setFirstOccurTimeUnit(AlarmFilterInfo.TIME_UNIT_DAY);
					filter.setFirstOccurTimeLastN(Integer.parseInt(temp2[1]));
				}
			}
		}
	}

	/**
	 * Inverse of setAlarmFirstOccurTime. It omits values of zero or less and returns null when
	 * nothing is set.
	 */
	public String getAlarmFirstOccurTime() {
		final StringBuffer buf = new StringBuffer();
		long beginTime = filter.getFirstOccurTimeBegin();
		if(beginTime > 0){
			buf.append("B:").append(beginTime).append(";");
		}
		long endTime = filter.getFirstOccurTimeEnd();
		if(endTime > 0){
			buf.append("E:").append(endTime).append(";");
		}
		int timeLastN = filter.getFirstOccurTimeLastN();
		if(timeLastN > 0){
			int timeUnit = filter.getFirstOccurTimeUnit();
			buf.append(timeUnit == AlarmFilterInfo.TIME_UNIT_DAY ? "D" : "H");
			buf.append(":").append(timeLastN).append(";");
		}
		if(buf.length() > 0){
			buf.deleteCharAt(buf.length() - 1);
			return buf.toString();
		}else{
			return null;
		}
	}
	
	/**
	 * Same format and rules as setAlarmOccurTime, but applied to the last-occurrence fields.
	 */
	public void setAlarmLastOccurTime(final String alarmLastOccurTime) {
		if (alarmLastOccurTime != null && alarmLastOccurTime.length() > 0) {
			final String[] temp = alarmLastOccurTime.split(";");
			for(int i = 0; i < temp.length; i++){
				final String temp2[] = temp[i].split(":");
				if(temp2[0].equals("B"))
					filter.setLastOccurTimeBegin(Long.parseLong(temp2[1]));
				else if(temp2[0].equals("E"))
					filter.setLastOccurTimeEnd(Long.parseLong(temp2[1]));
				else if(temp2[0].equals("H")){
					filter.setLastOccurTimeUnit(AlarmFilterInfo.TIME_UNIT_HOUR);
					filter.setLastOccurTimeLastN(Integer.parseInt(temp2[1]));
				}
				else if(temp2[0].equals("D")){
					filter.setLastOccurTimeUnit(AlarmFilterInfo.TIME_UNIT_DAY);
					filter.setLastOccurTimeLastN(Integer.parseInt(temp2[1]));
				}
			}
		}
	}

	/**
	 * Inverse of setAlarmLastOccurTime, built the same way as getAlarmOccurTime.
	 */
	public String getAlarmLastOccurTime() {
		final StringBuffer buf = new StringBuffer();
		long beginTime = filter.getLastOccurTimeBegin();
		if(beginTime > 0){
			buf.append("B:").append(beginTime).append(";");
		}
		long endTime = filter.getLastOccurTimeEnd();
		if(endTime > 0){
			buf.append("E:").append(endTime).append(";");
		}
		int timeLastN = filter.getLastOccurTimeLastN();
		if(timeLastN > 0){
			int timeUnit = filter.getLastOccurTimeUnit();
			buf.append(timeUnit == AlarmFilterInfo.TIME_UNIT_DAY ? "D" : "H");
			buf.append(":").append(timeLastN).append(";");
		}
		if(buf.length() > 0){
			buf.deleteCharAt(buf.length() - 1);
			return buf.toString();
		}else{
			return null;
		}
	}
	
	/**
	 * Same format and rules as setAlarmOccurTime, but applied to the discharge-time fields.
	 */
	public void setAlarmDischargeTime(final String alarmDischargeTime) {
		if (alarmDischargeTime != null && alarmDischargeTime.length() > 0) {
			final String[] temp = alarmDischargeTime.split(";");
			for(int i = 0; i < temp.length; i++){
				final String temp2[] = temp[i].split(":");
				if(temp2[0].equals("B"))
					filter.setDischargeTimeBegin(Long.parseLong(temp2[1]));
				else if(temp2[0].equals("E"))
					filter.setDischargeTimeEnd(Long.parseLong(temp2[1]));
				else if(temp2[0].equals("H")){
					filter.setDischargeTimeUnit(AlarmFilterInfo.TIME_UNIT_HOUR);
					filter.setDischargeTimeLastN(Integer.parseInt(temp2[1]));
				}
				else if(temp2[0].equals("D")){
					filter.setDischargeTimeUnit(AlarmFilterInfo.TIME_UNIT_DAY);
					filter.setDischargeTimeLastN(Integer.parseInt(temp2[1]));
				}
			}
		}
	}

	/**
	 * Inverse of setAlarmDischargeTime, returning null when begin, end and last-n are all zero or
	 * less.
	 */
	public String getAlarmDischargeTime() {
		final StringBuffer buf = new StringBuffer();
		long beginTime = filter.getDischargeTimeBegin();
		if(beginTime > 0){
			buf.append("B:").append(beginTime).append(";");
		}
		long endTime = filter.getDischargeTimeEnd();
		if(endTime > 0){
			buf.append("E:").append(endTime).append(";");
		}
		int timeLastN = filter.getDischargeTimeLastN();
		if(timeLastN > 0){
			int timeUnit = filter.getDischargeTimeUnit();
			buf.append(timeUnit == AlarmFilterInfo.TIME_UNIT_DAY ? "D" : "H");
			buf.append(":").append(timeLastN).append(";");
		}
		if(buf.length() > 0){
			buf.deleteCharAt(buf.length() - 1);
			return buf.toString();
		}else{
			return null;
		}
	}
	
	
	/**
	 * The SQL text is stored on the filter's custom SQL field unchanged.
	 */
	public void setQuerySql(String sql){
		this.filter.setCustomSql(sql);
	}
	
	public String getQuerySql(){
		return this.filter.getCustomSql();
	}
	
	public void setAlarmType(int type){
		this.filter.setType(type);
	}
	
	public int getAlarmType(){
		return this.filter.getType();
	}
	
	/**
	 * Matching is done entirely by the filter's checkAlarm, with -1 passed as its second argument.
	 */
	public boolean checkAlarm(final AlarmInfo alarm) {
		return filter.checkAlarm(alarm, -1);
	}
		
	@Override
    public String toString() {
		// Reflects over both this object and the filter, because the filter holds the criteria and
		// would otherwise appear only as a reference.
		return ToStringBuilder.reflectionToString(this) + " "
				+ ToStringBuilder.reflectionToString(filter);
	}

	/**
	 * Returns null, not an empty string, for a null or empty array. This is why an unset array
	 * field reads back as null through its getter.
	 */
	private String _join(final String[] array, final String join) {
		if (array == null || array.length == 0)
			return null;
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				buf.append(join);
			buf.append(array[i]);
		}
		return buf.toString();
	}

	/**
	 * The int[] counterpart of _join, used for grades and categories. For example, {1, 3} gives
	 * "1;3".
	 */
	private String _join2(final int[] array, final String join) {
		if (array == null || array.length == 0)
			return null;
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				buf.append(join);
			buf.append(array[i]);
		}
		return buf.toString();
	}
}
