package com.ralsarex.toptea.sysmgr.cm.state;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

/**
 * 对象状态规则（TF_TT_MO_STATE_RULE）。
 * <p>
 * 类型 0 在 beginTime 把对象状态改为 toState，有 endTime 时于 endTime 恢复；类型 1 的时间由
 * beginCron、endCron 定时表达式算出。状态：0 待更新，1 待恢复，2 禁用，3 完成，4 删除。
 * </p>
 */
public class MoStateRule
{
	private String id;
	
	private String sid;
	
	private String moId;
	
	private String moPath;
	
	private boolean includeSub;
	
	private String fromState;
	
	private String toState;
	
	private Date beginTime;
	
	private Date endTime;
	
	private String workId;
	
	private String creatorId;
	
	private Date createTime;
	
	private String modifierId;
	
	private Date modifyTime;
	
	private int status;
	
	private String note;
	
	private int type;
	
	private String beginCron;
	
	private String endCron;
	
	private Date lastUsedTime;
	
	/**
	 * 由定时表达式计算更新时间和恢复时间：更新时间为当前之后的第一个 beginCron 时间，
	 * 恢复时间为更新时间（没有时为当前）之后的第一个 endCron 时间
	 */
	public void initTime()
	{
		Date now = new Date();
		
		if (this.beginCron != null)
		{
			this.beginTime = nextTime(this.beginCron, now);
		}
		
		if (this.endCron != null)
		{
			this.endTime = nextTime(this.endCron, this.beginTime != null ? this.beginTime : now);
		}
	}
	
	/**
	 * 规则执行后计算下一次的时间：刚更新（状态 0）时恢复时间取下一个 endCron 时间，
	 * 下一次更新时间在其后；刚恢复（状态 1）时重新计算两者
	 */
	public void refreshTime()
	{
		if (this.status != 0)
		{
			this.initTime();
			
			return;
		}
		
		Date now = new Date();
		
		if (this.endCron != null)
		{
			this.endTime = nextTime(this.endCron, now);
		}
		
		if (this.beginCron != null)
		{
			this.beginTime = nextTime(this.beginCron, this.endCron != null ? this.endTime : now);
		}
	}
	
	/**
	 * 校验周期性规则的时间，时间缺失或已错过整个周期时重新计算
	 * 
	 * @return 时间是否被修改
	 */
	public boolean checkTime()
	{
		if (!this.isCycleUpdateAndRecover())
		{
			return false;
		}
		
		if (this.status == 1)
		{
			if (this.endTime != null)
			{
				return false;
			}
			
			this.endTime = nextTime(this.endCron, new Date());
			
			return true;
		}
		
		if (this.beginTime != null && this.endTime != null
				&& this.endTime.getTime() > System.currentTimeMillis())
		{
			return false;
		}
		
		this.initTime();
		
		return true;
	}
	
	private static Date nextTime(String cron, Date after)
	{
		try
		{
			return new CronExpression(cron).getNextValidTimeAfter(after);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("定时表达式错误：" + cron);
		}
	}
	
	/**
	 * 周期性更新并恢复的规则
	 */
	public boolean isCycleUpdateAndRecover()
	{
		return this.beginCron != null && this.endCron != null;
	}
	
	/**
	 * 规则是否在恢复时间恢复原状态
	 */
	public boolean isRecover()
	{
		return this.endTime != null || this.endCron != null;
	}
	
	/**
	 * 待更新且没有更新时间或更新时间已到的规则立即执行
	 */
	public boolean isInstantlyUpdate()
	{
		return this.status == 0 && (this.beginTime == null || this.beginTime.getTime() <= System.currentTimeMillis());
	}
	
	/**
	 * 写入对象状态注释的说明：注释，有工单时加上工单号
	 */
	public String getFullNote()
	{
		String fullNote = this.note != null ? this.note : "";
		
		if (this.workId != null)
		{
			fullNote += "（工单：" + this.workId + "）";
		}
		
		return fullNote;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getSid()
	{
		return sid;
	}

	public void setSid(String sid)
	{
		this.sid = sid;
	}

	public String getMoId()
	{
		return moId;
	}

	public void setMoId(String moId)
	{
		this.moId = moId;
	}

	public String getMoPath()
	{
		return moPath;
	}

	public void setMoPath(String moPath)
	{
		this.moPath = moPath;
	}

	public boolean isIncludeSub()
	{
		return includeSub;
	}

	public void setIncludeSub(boolean includeSub)
	{
		this.includeSub = includeSub;
	}

	public String getFromState()
	{
		return fromState;
	}

	public void setFromState(String fromState)
	{
		this.fromState = fromState;
	}

	public String getToState()
	{
		return toState;
	}

	public void setToState(String toState)
	{
		this.toState = toState;
	}

	public Date getBeginTime()
	{
		return beginTime;
	}

	public void setBeginTime(Date beginTime)
	{
		this.beginTime = beginTime;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	public String getWorkId()
	{
		return workId;
	}

	public void setWorkId(String workId)
	{
		this.workId = workId;
	}

	public String getCreatorId()
	{
		return creatorId;
	}

	public void setCreatorId(String creatorId)
	{
		this.creatorId = creatorId;
	}

	public Date getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(Date createTime)
	{
		this.createTime = createTime;
	}

	public String getModifierId()
	{
		return modifierId;
	}

	public void setModifierId(String modifierId)
	{
		this.modifierId = modifierId;
	}

	public Date getModifyTime()
	{
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime)
	{
		this.modifyTime = modifyTime;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getBeginCron()
	{
		return beginCron;
	}

	/**
	 * 空表达式与数据库中一样按没有处理
	 */
	public void setBeginCron(String beginCron)
	{
		this.beginCron = beginCron != null && beginCron.length() > 0 ? beginCron : null;
	}

	public String getEndCron()
	{
		return endCron;
	}

	public void setEndCron(String endCron)
	{
		this.endCron = endCron != null && endCron.length() > 0 ? endCron : null;
	}

	public Date getLastUsedTime()
	{
		return lastUsedTime;
	}

	public void setLastUsedTime(Date lastUsedTime)
	{
		this.lastUsedTime = lastUsedTime;
	}
}
