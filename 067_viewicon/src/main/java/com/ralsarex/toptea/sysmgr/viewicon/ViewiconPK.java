package com.ralsarex.toptea.sysmgr.viewicon;

import java.io.Serializable;

/**
 * 装饰图片的主键：图片类型（见Type）与绑定的id，
 * 既是内存中图片表的键，也是数据库中的复合主键
 * 
 * 
 */

public class ViewiconPK implements Serializable
{
	private int type = Type.TYPE_UNDEFINE;

	private String id = null;

	public ViewiconPK()
	{
	}

	public ViewiconPK(final int type, final String id)
	{
		this.type = type;
		this.id = id;
	}

	public int getType()
	{
		return (this.type);
	}

	public void setType(final int type)
	{
		this.type = type;
	}

	public String getId()
	{
		return (this.id);
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof ViewiconPK))
		{
			return (false);
		}
		ViewiconPK pk = (ViewiconPK) obj;
		return (this.type == pk.type && (this.id == null ? pk.id == null
				: this.id.equals(pk.id)));
	}

	public int hashCode()
	{
		return (this.type * 31 + (this.id == null ? 0 : this.id.hashCode()));
	}

	/**
	 * 用于ViewiconEntity.toString，写入业务日志
	 */
	public String toString()
	{
		return ("type:" + this.type + ",id:" + this.id);
	}
}
