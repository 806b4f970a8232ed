package com.ralsarex.toptea.sysmgr.cm.state;

import java.util.ArrayList;
import java.util.List;

/**
 * 预定义对象集合（TF_TT_MOSET、TF_TT_MOSET_MO）
 */
public class MoSet
{
	private String id;
	
	private String name;
	
	private String desc;
	
	/**
	 * 元素格式为 "对象ID:是否包含子对象(1/0)"
	 */
	private List<String> moList = new ArrayList<String>();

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

	public String getDesc()
	{
		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	
	public void addMo(String moId, boolean includeSub)
	{
		moList.add(moId + ":" + (includeSub ? 1 : 0));
	}

	public List<String> getMoList()
	{
		return moList;
	}
	
	public int getMoSize()
	{
		return moList.size();
	}
}
