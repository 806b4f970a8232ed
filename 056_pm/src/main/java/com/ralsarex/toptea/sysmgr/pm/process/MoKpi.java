package com.ralsarex.toptea.sysmgr.pm.process;

/**
 * <p>
 * Description: 被管对象和指标名, 作为计算表的键
 * </p>
 */
class MoKpi
{

	String kpiName;

	String moId;

	public boolean equals(Object o)
	{
		if (!(o instanceof MoKpi)) { return false; }
		MoKpi key = (MoKpi) o;
		return moId.equals(key.moId) && kpiName.equals(key.kpiName);
	}

	public int hashCode()
	{
		return moId.hashCode() + kpiName.hashCode();
	}

}
