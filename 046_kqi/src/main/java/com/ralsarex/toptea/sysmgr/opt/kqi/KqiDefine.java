/*
 * Holds one KQI definition as a mutable bean: its expressions, a Quartz-style period string, a
 * delay given as a count plus a unit index into MILLIS, the full-data flag and the last
 * calculation time. KqiCalculateTask reads the delay, period and calculate_Time to decide which
 * windows to compute, and KqiAction builds instances from request parameters.
 */
package com.ralsarex.toptea.sysmgr.opt.kqi;

import java.sql.Timestamp;

/**
 * KpiDefine对应一个KPI的定义
 * 这里记录一个KPI的所有信息，包括（KPI名，说明，类型，表达式......）
 * 外部通过<code>getId</code>来取得KPI的唯一ID
 *
 */
public class KqiDefine implements Cloneable
{
	/**
	 * 周期单位类型
	 */
	public static final byte PERIOD_TYPE_MINUTE=0;
	public static final byte PERIOD_TYPE_HOUR=1;
	public static final byte PERIOD_TYPE_DAY=2;
	/**
	 * Milliseconds per unit, indexed by the PERIOD_TYPE constants: 0 gives 60000, 1 gives 3600000
	 * and 2 gives 86400000.
	 */
	public static final long[] MILLIS={60*1000,3600*1000,24*3600*1000};
	
	
	/**
	 * KPI的唯一ID
	 */
	String id;
	
	/**
	 * KPI名字
	 */
	String name;
	/**
	 * KPI的类型，定义对应性能数据的类型，比如windows等
	 */
	String type;
	/**
	 * KPI描述，对应对性能数据的描述
	 */
	String performance;
	
	/**
	 * KPI的表达式
	 */
	String expression;
	
	/**
	 * KPI的表达式二
	 */
	String expression2;
	
	/**
	 * KPI的计算周期
	 * 按照Quartz的定义,格式为:SEC MIN HOUR DAYOFMONTH MONTH DAYOFWEEK
	 * 如：“0 0/10 * * * ?”表示每10分钟执行一次
	 */
	String period;
	/**
	 * 数据延时时间
	 */
	int delay_Time;
	/**
	 * 延时单位
	 */
	int delay_Unit;
	/**
	 * 如果为true则使用full表数据，如果为false使用正常数据
	 */
	boolean full_Data;
	
	/*
	 * 上次计算时间，为更新定义时间
	 */
	Timestamp calculate_Time;
	
	/*
	 * KPI计算结果备注
	 */
	String remark;
	/*
	 * 数据来源：1：KPI的计算结果；0：性能数据。
	 */
	String dataFrom;
	
	/*
	 * 计算周期
	 */
	long calPeriod;
	
	public String getRemark()
	{
		return remark;
	}
	public void setRemark(String remark)
	{
		this.remark = remark;
	}
	public long getCalPeriod()
	{
		return calPeriod;
	}
	public void setCalPeriod(long calPeriod)
	{
		this.calPeriod=calPeriod;
	}
	/**
	 * Leaves id, calculate_Time and calPeriod at their defaults; callers set id afterwards when
	 * updating an existing definition.
	 */
	public KqiDefine(String name, String type, String performance, String expression, String period,
			int delay_Time, int delay_Unit, boolean full_Data, String remark,String expression2,String dataFrom)
	{
		super();
		this.type = type;
		this.performance = performance;
		this.expression = expression;
		this.name = name;
		this.period = period;
		this.delay_Time = delay_Time;
		this.delay_Unit = delay_Unit;
		this.full_Data = full_Data;
		this.remark = remark;
		this.expression2=expression2;
		this.dataFrom=dataFrom;
	}
	/**
	 * Creates an empty definition whose fields are filled through setters, as Test does.
	 */
	public KqiDefine()
	{	
	}
	public String getExpression2()
	{
		return expression2;
	}
	public void setExpression2(String expression2)
	{
		this.expression2 = expression2;
	}
	public String getExpression()
	{
		return expression;
	}
	public void setExpression(String expression)
	{
		this.expression = expression;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getPerformance()
	{
		return performance;
	}
	public void setPerformance(String performance)
	{
		this.performance = performance;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public int getDelay_Time()
	{
		return delay_Time;
	}
	public void setDelay_Time(int delay_Time)
	{
		this.delay_Time = delay_Time;
	}
	public boolean isFull_Data()
	{
		return full_Data;
	}
	public void setFull_Data(boolean full_Data)
	{
		this.full_Data = full_Data;
	}
	
	/**
	 * Parsed by Tools as Quartz cron syntax; a malformed string makes KqiCalculateTask log an
	 * error and skip this definition for the run.
	 */
	public String getPeriod() {
		return period;
	}
	public void setPeriod(String period) {
		this.period = period;
	}
	/**
	 * Object.clone makes a shallow copy, so the clone shares the same Timestamp and String
	 * references.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	/**
	 * Used as an index into MILLIS, so the delay calculation accepts only 0, 1 or 2.
	 */
	public int getDelay_Unit()
	{
		return delay_Unit;
	}
	public void setDelay_Unit(int delay_Unit)
	{
		this.delay_Unit = delay_Unit;
	}
	/**
	 * Start of the first window in the next calculation run; KqiCalculateTask calls getTime on it,
	 * so it must be set before the task runs.
	 */
	public Timestamp getCalculate_Time()
	{
		return calculate_Time;
	}
	public void setCalculate_Time(Timestamp calculate_Time)
	{
		this.calculate_Time = calculate_Time;
	}
	public String getDataFrom()
	{
		return dataFrom;
	}
	public void setDataFrom(String dataFrom)
	{
		this.dataFrom = dataFrom;
	}
	
	
	
}
