/*
 * Alarm settings layered on the ConfigInfo task record as plain bean fields. Because the inherited
 * toString calls every public getter it finds by reflection, each non-null value held here also
 * appears in that string.
 */
package com.ralsarex.toptea.sysmgr.opt.upload.entity;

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
