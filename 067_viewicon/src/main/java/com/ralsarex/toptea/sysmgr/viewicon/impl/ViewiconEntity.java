/*
 * Holds one persisted icon binding: a ViewiconPK made of type and bound id, and the icon URL. The
 * type and id accessors read and write through the key object, so setType and setId change the
 * same object that getViewiconPK returns. The no-argument constructor starts with an empty key
 * that is filled through setters.
 */
package com.ralsarex.toptea.sysmgr.viewicon.impl;

import com.ralsarex.toptea.sysmgr.viewicon.Viewicon;
import com.ralsarex.toptea.sysmgr.viewicon.ViewiconPK;

/**
 * 用于定义配置信息的图标信息对象
 * 
 * 
 */

public class ViewiconEntity implements Viewicon
{
	@Override
    public int getType()
	{
		return (this.viewiconPK.getType());
	}

	public void setType(int iconType)
	{
		this.viewiconPK.setType(iconType);
	}

	@Override
    public String getId()
	{
		return (this.viewiconPK.getId());
	}

	@Override
    public void setId(String bindingId)
	{
		this.viewiconPK.setId(bindingId);
	}

	@Override
    public String toString()
	{
		// Renders the key followed by ",url:" and the URL. The manager puts this text into its
		// audit messages.
		StringBuffer sb = new StringBuffer();
		sb.append(this.viewiconPK);
		sb.append(",url:");
		sb.append(this.iconUrl);
		return (sb.toString());
	}

	private String iconUrl = null;

	private ViewiconPK viewiconPK = null;

	public ViewiconEntity(final int type, final String id, final String iconUrl)
	{
		this.viewiconPK = new ViewiconPK(type, id);
		this.iconUrl = iconUrl;
	}

	public ViewiconEntity()
	{
		this.viewiconPK = new ViewiconPK();
	}

	public void setIconUrl(final String iconUrl)
	{
		this.iconUrl = iconUrl;
	}

	public void setViewiconPK(final ViewiconPK viewiconPK)
	{
		this.viewiconPK = viewiconPK;
	}

	public String getIconUrl()
	{
		return (this.iconUrl);
	}

	public ViewiconPK getViewiconPK()
	{
		return (this.viewiconPK);
	}

}
