package com.ralsarex.toptea.sysmgr.fm.ext;

/**
 * 告警查询与统计的一条结果（当前表或历史表的一条告警，或一组统计值）。
 */
public class AlarmInfo {
	private String alarmId;
	private String alarmContent;
	private String code;
	private String source;
	private String caseId;
	private String dischargeUser;
	private String mainAlarmId;
	private String mainType;
	private String methed;
	private String state;
	private String mo;
	private String moId;
	private String path;
	private String workId;
	private String dealResult;
	private Integer grade;
	private int historyGrade;
	private int count;
	private int alarmCount;
	private int hour;
	private long firstAlarmTime;
	private long lastAlarmTime;
	private long receiveTime;
	private long deleteAlarmTime;

	public String getAlarmId() {
		return alarmId;
	}
	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}
	public void setAlarmContent(String alarmContent) {
		this.alarmContent = alarmContent;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getCaseId() {
		return caseId;
	}
	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}
	public String getDischargeUser() {
		return dischargeUser;
	}
	public void setDischargeUser(String dischargeUser) {
		this.dischargeUser = dischargeUser;
	}
	public void setMainAlarmId(String mainAlarmId) {
		this.mainAlarmId = mainAlarmId;
	}
	public void setMainType(String mainType) {
		this.mainType = mainType;
	}
	public void setMethed(String methed) {
		this.methed = methed;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getMo() {
		return mo;
	}
	public void setMo(String mo) {
		this.mo = mo;
	}
	public String getMoId() {
		return moId;
	}
	public void setMoId(String moId) {
		this.moId = moId;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getWorkId() {
		return workId;
	}
	public void setWorkId(String workId) {
		this.workId = workId;
	}
	public String getDealResult() {
		return dealResult;
	}
	public void setDealResult(String dealResult) {
		this.dealResult = dealResult;
	}
	public Integer getGrade() {
		return grade;
	}
	public void setGrade(Integer grade) {
		this.grade = grade;
	}
	public void setHistoryGrade(int historyGrade) {
		this.historyGrade = historyGrade;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getAlarmCount() {
		return alarmCount;
	}
	public void setAlarmCount(int alarmCount) {
		this.alarmCount = alarmCount;
	}
	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public long getFirstAlarmTime() {
		return firstAlarmTime;
	}
	public void setFirstAlarmTime(long firstAlarmTime) {
		this.firstAlarmTime = firstAlarmTime;
	}
	public void setLastAlarmTime(long lastAlarmTime) {
		this.lastAlarmTime = lastAlarmTime;
	}
	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}
	public void setDeleteAlarmTime(long deleteAlarmTime) {
		this.deleteAlarmTime = deleteAlarmTime;
	}
}
