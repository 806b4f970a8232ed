package com.ralsarex.toptea.sysmgr.fm.ext;

/**
 * 告警查询与统计的过滤条件。时间为毫秒，0 表示不限；timeSegment 为 0 时按起止时间，否则取最近若干天。
 */
public class AlarmFilter {
	private long startTime;
	private long endTime;
	private Integer grade;
	private Integer alarmState;
	private Integer position = new Integer(0);
	private Integer timeSegment = new Integer(0);
	private int alarmCount;
	private int pageNum;
	private int length;
	private int lengthHis;
	private String node;
	private String content;
	private String sortName;
	private String sortBy;
	private String dealResult;
	private String[] includeMoIds;
	private String[] excludeMoIds;

	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public Integer getGrade() {
		return grade;
	}
	public void setGrade(Integer grade) {
		this.grade = grade;
	}
	public Integer getAlarmState() {
		return alarmState;
	}
	public void setAlarmState(Integer alarmState) {
		this.alarmState = alarmState;
	}
	public Integer getPosition() {
		return position;
	}
	public Integer getTimeSegment() {
		return timeSegment;
	}
	public int getAlarmCount() {
		return alarmCount;
	}
	public void setAlarmCount(int alarmCount) {
		this.alarmCount = alarmCount;
	}
	public int getPageNum() {
		return pageNum;
	}
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public void setLengthHis(int lengthHis) {
		this.lengthHis = lengthHis;
	}
	public String getNode() {
		return node;
	}
	public void setNode(String node) {
		this.node = node;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSortName() {
		return sortName;
	}
	public String getSortBy() {
		return sortBy;
	}
	public String getDealResult() {
		return dealResult;
	}
	public void setDealResult(String dealResult) {
		this.dealResult = dealResult;
	}
	public String[] getIncludeMoIds() {
		return includeMoIds;
	}
	public String[] getExcludeMoIds() {
		return excludeMoIds;
	}
}
