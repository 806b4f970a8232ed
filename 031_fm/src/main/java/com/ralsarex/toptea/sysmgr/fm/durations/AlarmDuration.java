/*
 * Plain data holder for one row of average alarm-handling durations. It carries a type key, that
 * type's name and caption, and the averaged collection, transmission, data-processing and total
 * durations.
 */
package com.ralsarex.toptea.sysmgr.fm.durations;

/**
 * 各类告警处理平均处理时长实体
 */
public class AlarmDuration {
	
	/**
	 * GetAlarmDurationArr sets this to the numeric type segment of the alarm path. When grouping
	 * by object ID, it appends a space and a source-specific key to that segment.
	 */
	private String id;
	private String objType;// 类型ID
	private String objCaption;// 类型中文名称
	private long collectDur;// 采集时长
	private long transmitDur;// 传输时长
	private long dataProDur;// 数据处理时长
	private long totalDur;// 整个处理时长	
		
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getObjType() {
		return objType;
	}
	public void setObjType(String objType) {
		this.objType = objType;
	}
	
	public String getObjCaption() {
		return objCaption;
	}
	public void setObjCaption(String objCaption) {
		this.objCaption = objCaption;
	}
	
	public long getCollectDur() {
		return collectDur;
	}
	public void setCollectDur(long collectDur) {
		this.collectDur = collectDur;
	}
	
	public long getTransmitDur() {
		return transmitDur;
	}
	public void setTransmitDur(long transmitDur) {
		this.transmitDur = transmitDur;
	}
	
	public long getDataProDur() {
		return dataProDur;
	}
	public void setDataProDur(long dataProDur) {
		this.dataProDur = dataProDur;
	}
	
	public long getTotalDur() {
		return totalDur;
	}
	public void setTotalDur(long totalDur) {
		this.totalDur = totalDur;
	}	
	
}
