package com.ralsarex.toptea.sysmgr.agent.service;

import java.io.Serializable;
import java.util.Date;

/**
 * 服务状态. 状态码: 1 启动, 2 运行, 3 停止中, 4 已停止, 5 错误, 6 已调度.
 */
public class ServiceState implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String scheduleExpr;

	private Date startTime;

	private int status;

	private Date lastRunning;

	private Date nextRunning;

	private Date nnextRunning;

	private String remark;

	private Date timestamp;

	/**
	 * 未停止的服务都在运行中, 调度中的和上次执行出错的也是.
	 */
	public boolean isRunning()
	{
		return status != 4;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getScheduleExpr()
	{
		return scheduleExpr;
	}

	public void setScheduleExpr(String scheduleExpr)
	{
		this.scheduleExpr = scheduleExpr;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public Date getLastRunning()
	{
		return lastRunning;
	}

	public void setLastRunning(Date lastRunning)
	{
		this.lastRunning = lastRunning;
	}

	public Date getNextRunning()
	{
		return nextRunning;
	}

	public void setNextRunning(Date nextRunning)
	{
		this.nextRunning = nextRunning;
	}

	public Date getNnextRunning()
	{
		return nnextRunning;
	}

	public void setNnextRunning(Date nnextRunning)
	{
		this.nnextRunning = nnextRunning;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}
}
