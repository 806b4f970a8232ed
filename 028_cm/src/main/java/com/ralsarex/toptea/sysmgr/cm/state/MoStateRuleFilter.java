package com.ralsarex.toptea.sysmgr.cm.state;

import java.util.Date;

/**
 * 状态规则查询条件，为空的条件不参与查询
 */
public class MoStateRuleFilter
{
	private String id;
	
	private String sid;
	
	private String moPath;
	
	/**
	 * 0 本对象，1 本对象及下级对象，2 本对象及上级对象
	 */
	private int moPathMode;
	
	private int[] status;
	
	/**
	 * true 时查询状态在 status 中的规则，false 时查询不在其中的规则
	 */
	private boolean statusIn = true;
	
	/**
	 * 只查询周期性规则（开始和结束定时表达式都不为空）
	 */
	private boolean cycle;
	
	private Date createTimeBegin;
	
	private Date createTimeEnd;
	
	private Date updateTimeBegin;
	
	private Date updateTimeEnd;
	
	private Date recoverTimeBegin;
	
	private Date recoverTimeEnd;
	
	private String userId;
	
	private String toState;
	
	private String workId;
	
	private String orderBy;
	
	/**
	 * -1 不限类型
	 */
	private int type = -1;

	public String getId()
	{
		return id;
	}

	public String getSid()
	{
		return sid;
	}

	public String getMoPath()
	{
		return moPath;
	}

	public void setMoPath(String moPath)
	{
		this.moPath = moPath;
	}

	public int getMoPathMode()
	{
		return moPathMode;
	}

	public void setMoPathMode(int moPathMode)
	{
		this.moPathMode = moPathMode;
	}

	public int[] getStatus()
	{
		return status;
	}

	public void setStatus(int[] status)
	{
		this.status = status;
	}

	public boolean isStatusIn()
	{
		return statusIn;
	}

	public void setStatusIn(boolean statusIn)
	{
		this.statusIn = statusIn;
	}

	public boolean isCycle()
	{
		return cycle;
	}

	public void setCycle(boolean cycle)
	{
		this.cycle = cycle;
	}

	public Date getCreateTimeBegin()
	{
		return createTimeBegin;
	}

	public Date getCreateTimeEnd()
	{
		return createTimeEnd;
	}

	public Date getUpdateTimeBegin()
	{
		return updateTimeBegin;
	}

	public Date getUpdateTimeEnd()
	{
		return updateTimeEnd;
	}

	public Date getRecoverTimeBegin()
	{
		return recoverTimeBegin;
	}

	public Date getRecoverTimeEnd()
	{
		return recoverTimeEnd;
	}

	public String getUserId()
	{
		return userId;
	}

	public String getToState()
	{
		return toState;
	}

	public String getWorkId()
	{
		return workId;
	}

	public String getOrderBy()
	{
		return orderBy;
	}

	public int getType()
	{
		return type;
	}
}
