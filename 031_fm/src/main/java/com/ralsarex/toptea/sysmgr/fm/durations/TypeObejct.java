package com.ralsarex.toptea.sysmgr.fm.durations;

/**
 * 
 * 标识一个对象子表的时间（collectionDur，transmitDur， dataProcessDur， totalDur）
 */
public class TypeObejct {
	// 采集时间
	private long collectionDur;
	// 传输时间
	private long transmitDur;
	// 数据处理时间
	private long dataProcessDur;
	// 总时间
	private long totalDur;
	// 数据产生时间
	private String firstOccureTime;
	
	/**
	 * @return the collectionDur
	 */
	public long getCollectionDur() {
		// Each duration defaults to 0 until it is set, so a zero cannot be told apart from a value
		// that was never filled in.
		return collectionDur;
	}
	/**
	 * @param collectionDur the collectionDur to set
	 */
	public void setCollectionDur(long collectionDur) {
		this.collectionDur = collectionDur;
	}
	/**
	 * @return the transmitDur
	 */
	public long getTransmitDur() {
		return transmitDur;
	}
	/**
	 * @param transmitDur the transmitDur to set
	 */
	public void setTransmitDur(long transmitDur) {
		this.transmitDur = transmitDur;
	}
	/**
	 * @return the dataProcessDur
	 */
	public long getDataProcessDur() {
		return dataProcessDur;
	}
	/**
	 * @param dataProcessDur the dataProcessDur to set
	 */
	public void setDataProcessDur(long dataProcessDur) {
		this.dataProcessDur = dataProcessDur;
	}
	/**
	 * @return the totalDur
	 */
	public long getTotalDur() {
		return totalDur;
	}
	/**
	 * @param totalDur the totalDur to set
	 */
	public void setTotalDur(long totalDur) {
		this.totalDur = totalDur;
	}
	/**
	 * @return the firstOccureTime
	 */
	public String getFirstOccureTime() {
		// firstOccureTime is kept as text, and this class neither parses it nor enforces any date
		// format on it.
		return firstOccureTime;
	}
	/**
	 * @param firstOccureTime the firstOccureTime to set
	 */
	public void setFirstOccureTime(String firstOccureTime) {
		this.firstOccureTime = firstOccureTime;
	}
}
