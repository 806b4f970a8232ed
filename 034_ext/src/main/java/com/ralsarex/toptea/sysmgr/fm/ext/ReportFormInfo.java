package com.ralsarex.toptea.sysmgr.fm.ext;

/**
 * One row of the report table. childCount > 0 marks a parent whose children follow it in the list.
 * A child names its parent through fatherMoId matching the parent's moId.
 */
public class ReportFormInfo {
	/**
	 * Strings default to "", so the fatherMoId equals() check in the exporter works without null
	 * checks unless a setter stores null.
	 */
	private String moId = "";
	private String fatherMoId = "";
	private String caption = "";
	private int alarmCount = 0;
	/**
	 * 0 marks a leaf row, and only such rows go into the report totals.
	 */
	private int childCount = 0;
	private int importanceAlarmCount = 0;
	private int alarmDealCount = 0;
	/**
	 * Percents are kept as ready-formatted text and written to cells as they are.
	 */
	private String alarmPercent = "0%";
	private String importancePercent = "0%";
	private String alarmDealPercent = "0%";
	/**
	 * @return the alarmCount
	 */
	public int getAlarmCount() {
		return alarmCount;
	}
	/**
	 * @param alarmCount the alarmCount to set
	 */
	public void setAlarmCount(int alarmCount) {
		this.alarmCount = alarmCount;
	}
	/**
	 * @return the alarmDealCount
	 */
	public int getAlarmDealCount() {
		return alarmDealCount;
	}
	/**
	 * @param alarmDealCount the alarmDealCount to set
	 */
	public void setAlarmDealCount(int alarmDealCount) {
		this.alarmDealCount = alarmDealCount;
	}
	/**
	 * @return the alarmDealPercent
	 */
	public String getAlarmDealPercent() {
		return alarmDealPercent;
	}
	/**
	 * @param alarmDealPercent the alarmDealPercent to set
	 */
	public void setAlarmDealPercent(String alarmDealPercent) {
		this.alarmDealPercent = alarmDealPercent;
	}
	/**
	 * @return the alarmPercent
	 */
	public String getAlarmPercent() {
		return alarmPercent;
	}
	/**
	 * @param alarmPercent the alarmPercent to set
	 */
	public void setAlarmPercent(String alarmPercent) {
		this.alarmPercent = alarmPercent;
	}
	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}
	/**
	 * @param caption the caption to set
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}
	/**
	 * @return the importanceAlarmCount
	 */
	public int getImportanceAlarmCount() {
		return importanceAlarmCount;
	}
	/**
	 * @param importanceAlarmCount the importanceAlarmCount to set
	 */
	public void setImportanceAlarmCount(int importanceAlarmCount) {
		this.importanceAlarmCount = importanceAlarmCount;
	}
	/**
	 * @return the moId
	 */
	public String getMoId() {
		return moId;
	}
	/**
	 * @param moId the moId to set
	 */
	public void setMoId(String moId) {
		this.moId = moId;
	}
	/**
	 * @return the importancePercent
	 */
	public String getImportancePercent() {
		return importancePercent;
	}
	/**
	 * @param importancePercent the importancePercent to set
	 */
	public void setImportancePercent(String importancePercent) {
		this.importancePercent = importancePercent;
	}
	/**
	 * @return the fatherMoId
	 */
	public String getFatherMoId() {
		return fatherMoId;
	}
	/**
	 * @param fatherMoId the fatherMoId to set
	 */
	public void setFatherMoId(String fatherMoId) {
		this.fatherMoId = fatherMoId;
	}
	/**
	 * @return the childCount
	 */
	public int getChildCount() {
		return childCount;
	}
	/**
	 * @param childCount the childCount to set
	 */
	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
}
