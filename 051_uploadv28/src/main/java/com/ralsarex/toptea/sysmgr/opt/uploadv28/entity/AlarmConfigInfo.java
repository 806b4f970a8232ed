/*
 * Adds alarm settings to the shared ConfigInfo fields: an alarm code, an event level, a maximum
 * count and a phone number. They are stored as given, with no checks, and show up in
 * ConfigInfo.toString through their public getters.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.entity;

import java.math.BigDecimal;

public class AlarmConfigInfo extends ConfigInfo {
	private String alarmCode;
	private BigDecimal eventlevel;
	private BigDecimal maxCount;
	private String phoneNo;
	
	public String getAlarmCode() {
		return alarmCode;
	}
	public void setAlarmCode(String alarmCode) {
		this.alarmCode = alarmCode;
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
	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
}
