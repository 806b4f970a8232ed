/*
 * Declares a single operation that takes an array of alarms and returns the array left after
 * filtering.
 */
package com.ralsarex.toptea.sysmgr.fm;

/**
 * 该接口用于实现FM对告警的过滤，FM的过过滤器现在主要用于派单、智能分析和告警合并，都是按告警级来计算的，
 * 因此将告警放在一个数组中可以简化过滤器的重复计算，提升性能
 *
 */
public interface IFilter {
	public AlarmInfo[] filter(AlarmInfo[] alarms);
}
