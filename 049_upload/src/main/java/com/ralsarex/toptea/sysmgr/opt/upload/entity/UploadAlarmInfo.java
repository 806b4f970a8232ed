package com.ralsarex.toptea.sysmgr.opt.upload.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * 上发告警：一个15分钟周期内的一条告警记录（缓存表、告警日志及其查询条件）
 */
public class UploadAlarmInfo extends PageResult {
	private String alarmId;
	private String location;
	private String kpiId;
	private String kpiName;
	private String ciId;
	private String ciName;
	private String cmccDesc;
	private String moId;
	private String phone;
	private String fileName;
	private Timestamp beginTime;
	private Timestamp endTime;
	private Timestamp firstTime;
	private Timestamp lastTime;
	private Timestamp orgFirstTime;
	private BigDecimal count;
	private BigDecimal value;
	private BigDecimal eventlevel;
	private BigDecimal maxCount;
	/** 2 新告警，3 更新，1 清除，9 上周期未清除（从缓存表读出的记录） */
	private int state = 9;

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getKpiId() {
		return kpiId;
	}

	public void setKpiId(String kpiId) {
		this.kpiId = kpiId;
	}

	public String getKpiName() {
		return kpiName;
	}

	public void setKpiName(String kpiName) {
		this.kpiName = kpiName;
	}

	public String getCiId() {
		return ciId;
	}

	public void setCiId(String ciId) {
		this.ciId = ciId;
	}

	public String getCiName() {
		return ciName;
	}

	public void setCiName(String ciName) {
		this.ciName = ciName;
	}

	public String getCmccDesc() {
		return cmccDesc;
	}

	public void setCmccDesc(String cmccDesc) {
		this.cmccDesc = cmccDesc;
	}

	public String getMoId() {
		return moId;
	}

	public void setMoId(String moId) {
		this.moId = moId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Timestamp getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Timestamp beginTime) {
		this.beginTime = beginTime;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	public Timestamp getFirstTime() {
		return firstTime;
	}

	public void setFirstTime(Timestamp firstTime) {
		this.firstTime = firstTime;
	}

	public Timestamp getLastTime() {
		return lastTime;
	}

	public void setLastTime(Timestamp lastTime) {
		this.lastTime = lastTime;
	}

	public Timestamp getOrgFirstTime() {
		return orgFirstTime;
	}

	public void setOrgFirstTime(Timestamp orgFirstTime) {
		this.orgFirstTime = orgFirstTime;
	}

	public BigDecimal getCount() {
		return count;
	}

	public void setCount(BigDecimal count) {
		this.count = count;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public BigDecimal getEventlevel() {
		return eventlevel;
	}

	public void setEventlevel(BigDecimal eventlevel) {
		this.eventlevel = eventlevel;
	}

	public BigDecimal getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(BigDecimal maxCount) {
		this.maxCount = maxCount;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
