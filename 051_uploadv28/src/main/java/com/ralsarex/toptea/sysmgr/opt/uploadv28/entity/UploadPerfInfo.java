package com.ralsarex.toptea.sysmgr.opt.uploadv28.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * 上发性能：一个周期内一个指标的值（性能日志及其查询条件）
 */
public class UploadPerfInfo extends PageResult {
	private String moType;
	private String moId;
	private String ciId;
	private String ciName;
	private String location;
	private String cmccDesc;
	private String kpiId;
	private String kpiName;
	private String fileName;
	private BigDecimal cycle;
	private BigDecimal value;
	private Timestamp beginTime;
	private Timestamp endTime;

	public String getMoType() {
		return moType;
	}

	public void setMoType(String moType) {
		this.moType = moType;
	}

	public String getMoId() {
		return moId;
	}

	public void setMoId(String moId) {
		this.moId = moId;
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

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCmccDesc() {
		return cmccDesc;
	}

	public void setCmccDesc(String cmccDesc) {
		this.cmccDesc = cmccDesc;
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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public BigDecimal getCycle() {
		return cycle;
	}

	public void setCycle(BigDecimal cycle) {
		this.cycle = cycle;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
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
}
