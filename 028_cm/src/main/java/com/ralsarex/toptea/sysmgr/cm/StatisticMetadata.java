/*
 * Describes a statistic indicator computed from another performance indicator by a named method
 * over a period given by mode. Its own identity (name, caption, field name, extend flag) is stored
 * locally. The value properties that PerformanceStore requires, such as digits, precision, unit
 * and formatting, are all read from the source store. The source store must therefore be set, by
 * the PerformanceStore constructor or by setPerformanceStore, before any of those delegating
 * calls, or they throw NullPointerException.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.exception.BaseException;

import java.io.Serializable;

public class StatisticMetadata implements Cloneable, Serializable, PerformanceStore {

	private String name;
	private String caption;
	private String performanceName;
	private String method;
	private PerformanceStore performanceStore = null;// 对应的性能指标
	private int mode;// 统计模式 分钟，小时，日等
	private String description;
	private String fieldName;
	private boolean extend = false;// 是否在统计指标的扩展字段

	public StatisticMetadata() {
	}

	/**
	 * Links the source only by performanceName; performanceStore stays null here.
	 */
	public StatisticMetadata(String name, String caption, String description, String performanceName, String method,
			String fieldName, int mode) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.performanceName = performanceName;
		this.method = method;
		this.mode = mode;
		this.fieldName = fieldName;
	}

	public StatisticMetadata(String name, String caption, String description, String performanceName, String method,
			String fieldName, int mode, boolean extend) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.performanceName = performanceName;
		this.method = method;
		this.mode = mode;
		this.fieldName = fieldName;
		this.extend = extend;
	}

	public StatisticMetadata(String name, String caption, String description, PerformanceStore performanceStore, String method,
			String fieldName, int mode, boolean extend) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.method = method;
		this.mode = mode;

		// The source must report a strictly larger statistic mode than this one. For example, a
		// source of mode 16 reports 272, so a statistic of mode 20 built on it passes, while equal
		// modes are rejected.
		if (performanceStore.getStatisticMode() <= mode) {
			throw new BaseException("被统计的指标数据周期大于该统计指标");
		}
		this.performanceStore = performanceStore;
		this.performanceName = performanceStore.getName();
		this.fieldName = fieldName;
		this.extend = extend;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getPerformanceName() {
		return performanceName;
	}

	public int getMode() {
		return mode;
	}

	public String getMethod() {
		return method;
	}

	public String getDescription() {
		return description;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isExtend() {
		return extend;
	}

	public PerformanceStore getPerformanceStore() {
		return performanceStore;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setPerformanceName(String performanceName) {
		this.performanceName = performanceName;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setExtend(boolean extend) {
		this.extend = extend;
	}

	/**
	 * Unlike the store constructor, this neither checks the mode against the source nor refreshes
	 * performanceName.
	 */
	public void setPerformanceStore(PerformanceStore performanceStore) {
		this.performanceStore = performanceStore;
	}

	/**
	 * Object.clone gives a shallow copy, so the clone shares the same source store.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isStore() {
		return true;
	}

	public boolean isStatistic() {
		return true;
	}

	public int getDecimalDigits() {
		return performanceStore.getDecimalDigits();
	}

	public boolean isLastZero() {
		return performanceStore.isLastZero();
	}

	public int getPrecision() {
		return performanceStore.getPrecision();
	}

	public byte getGatherMode() {
		return performanceStore.getGatherMode();
	}

	public byte getStoreMode() {
		return performanceStore.getStoreMode();
	}

	public byte getStoreType() {
		return performanceStore.getStoreType();
	}

	public String getUnit() {
		return performanceStore.getUnit();
	}

	public String format(Object value) {
		return performanceStore.format(value);
	}

	/**
	 * Other statistics validate against this value in the store constructor, so mode 16 compares
	 * there as 272 (16 | 0x100).
	 */
	public int getStatisticMode() {
		// 模式16额外带上0x100标志位
		if (mode == 16)
			return mode | 0x100;
		else
			return mode;
	}
}
