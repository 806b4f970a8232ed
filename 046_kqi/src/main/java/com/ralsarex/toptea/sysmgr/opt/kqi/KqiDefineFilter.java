package com.ralsarex.toptea.sysmgr.opt.kqi;

/**
 * KQI定义的查询条件，为null的条件不参与查询。
 */
public class KqiDefineFilter
{
	String id;
	String name;
	String type;

	public String getId()
	{
		return id;
	}
	public String getName()
	{
		return name;
	}
	public String getType()
	{
		return type;
	}
}
