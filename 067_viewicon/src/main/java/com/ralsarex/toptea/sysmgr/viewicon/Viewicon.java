/*
 * Describes one icon binding: an int type and a bound id that together form the ViewiconPK key,
 * plus the URL of the image shown for it.
 */
package com.ralsarex.toptea.sysmgr.viewicon;

/**
 * 与UI界面显示相关的后台信息对象修饰，主要包含MO的装饰图片信息
 * 
 * 
 */

public interface Viewicon
{
	public int getType();

	public void setType(int iconType);

	public String getId();

	public void setId(String bindingId);

	public String getIconUrl();

	/**
	 * 用于设置装饰图片的url
	 * 
	 * @param iconUrl
	 *            图片url
	 * @see com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager#addViewicon(Viewicon)
	 */
	public void setIconUrl(String iconUrl);

	public ViewiconPK getViewiconPK();
}
