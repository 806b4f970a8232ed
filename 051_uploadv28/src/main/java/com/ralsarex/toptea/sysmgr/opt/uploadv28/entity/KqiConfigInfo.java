/*
 * Holds one KQI configuration record: identifiers and names, description, remark, cycle, enabled
 * flag, an MO id, and a value range with a scale. It does not extend ConfigInfo, so it has neither
 * the MO list splitting nor the reflective toString. getCycleDesc is its only logic and turns the
 * numeric cycle into a display label.
 */
package com.ralsarex.toptea.sysmgr.opt.uploadv28.entity;

import java.math.BigDecimal;

public class KqiConfigInfo {

	private String kqiID;
	private String kqiNAME;
	private String cmccDESC;
	
	private String ciID;
	private String ciNAME;
	
	private String remark;
	
	private BigDecimal cycle;
	private BigDecimal enabled;
	private String moID;
	
	private BigDecimal maxValue;
	private BigDecimal minValue;
	private BigDecimal scale;
	
	
	public BigDecimal getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(BigDecimal maxValue) {
		this.maxValue = maxValue;
	}
	public BigDecimal getMinValue() {
		return minValue;
	}
	public void setMinValue(BigDecimal minValue) {
		this.minValue = minValue;
	}
	public BigDecimal getScale() {
		return scale;
	}
	public void setScale(BigDecimal scale) {
		this.scale = scale;
	}
	public String getMoID() {
		return moID;
	}
	public void setMoID(String moID) {
		this.moID = moID;
	}
	public String getKqiID() {
		return kqiID;
	}
	public void setKqiID(String kqiID) {
		this.kqiID = kqiID;
	}
	public String getKqiNAME() {
		return kqiNAME;
	}
	public void setKqiNAME(String kqiNAME) {
		this.kqiNAME = kqiNAME;
	}
	public String getCmccDESC() {
		return cmccDESC;
	}
	public void setCmccDESC(String cmccDESC) {
		this.cmccDESC = cmccDESC;
	}
	public String getCiID() {
		return ciID;
	}
	public void setCiID(String ciID) {
		this.ciID = ciID;
	}
	public String getCiNAME() {
		return ciNAME;
	}
	public void setCiNAME(String ciNAME) {
		this.ciNAME = ciNAME;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public BigDecimal getCycle() {
		return cycle;
	}
	public void setCycle(BigDecimal cycle) {
		this.cycle = cycle;
	}
	/**
	 * Maps the cycle code to a label: 1 is 天, 2 is 月, and any other number is appended to 未知周期:. A
	 * null cycle gives plain 未知周期. These codes differ from PerfConfigInfo.getCycleDesc, where 1
	 * reads 日 and 0 and 3 also have labels.
	 */
	public String getCycleDesc() {
		if(cycle != null){
			// intValue drops any fraction, so a cycle of 1.9 is treated as 1 and labelled 天.
			int c = cycle.intValue();
			if(c == 1){
				return "天";
			}
			else if(c == 2){
				return "月";
			}
			else{
				return "未知周期:" + c;
			}
		}
		return "未知周期";
	}
	
	
	public BigDecimal getEnabled() {
		return enabled;
	}
	public void setEnabled(BigDecimal enabled) {
		this.enabled = enabled;
	}

}
