package com.ralsarex.toptea.sysmgr.viewicon;

/**
 * 用于负责对UI界面显示相关的图标进行管理
 * 
 * 
 */

public interface ViewiconManager
{
	/**
	 * 用于增加配置信息对应的装饰图片信息
	 * 
	 * @param viewicon
	 *            装饰图片信息对象
	 */
	public void addViewicon(Viewicon viewicon);

	/**
	 * 删除配置信息对应的装饰图片信息
	 * 
	 * @param viewicon
	 *            装饰图片信息对象
	 */
	public void removeViewicon(Viewicon viewicon);

	/**
	 * 用于修改已经存在的装饰图片信息
	 * 
	 * @param viewicon
	 *            已经存在的装饰图片信息
	 */
	public void updateViewicon(Viewicon viewicon);

	/**
	 * 用主键查找装饰图片对象
	 * 
	 * @param pk
	 *            装饰图片对象的主键
	 * @return 装饰图片对象
	 */
	public Viewicon findViewicon(ViewiconPK pk);

	/**
	 * 用主键查找装饰图片对象
	 * 
	 * @param type
	 *            装饰图片类型
	 * @param id
	 *            装饰图片id
	 * @return 对应类型的id装饰图片对象
	 */
	public Viewicon findViewicon(int type, String id);

	/**
	 * 查找某个对象的装饰图片,<br>
	 * 当对象为ConfigTree的叶子节点时，先取leaf.getUserObject()获得真实的对象 <br>
	 * 如果对象为MoInfo，当存在MO绑定的图片时，返回该图片，否则返回其类型的默认图片 <br>
	 * 如果对象为MetadataInfo，当存在Metadata绑定的图片时，返回该图片，否则返回为扩展图片或默认图片 <br>
	 * 如果对象为URL对象，返回URL对应的图片 <br>
	 * 否则返回为null
	 * 
	 * @param configObject
	 *            配置信息对象
	 * @return 返回该配置信息对应的装饰图片
	 */
	public Viewicon findViewicon(Object configObject);

	/**
	 * 设置某个对象的装饰图片,<br>
	 * <li/>当对象为ConfigTree的叶子节点时，先取leaf.getUserObject()获得真实的对象 <li/> 如果对象为MoInfo，创建绑定MO的Viewicon
	 * <li/> 如果对象为MetadataInfo，创建绑定Metadata的Viewicon <li/> 如果对象为URL对象，创建绑定URL的Viewicon <br>
	 * <li/>否则返回为null
	 * 
	 * @param configObject
	 *            配置信息对象
	 * @param iconUrl
	 *            图片url
	 * @return 返回设置的装饰图片
	 */
	public Viewicon setViewicon(Object configObject, String iconUrl);

	/**
	 * 设置某个对象的装饰图片,<br>
	 * 
	 * @param type
	 *            图片类型
	 * @param bindingId
	 *            图片绑定的id
	 * @param iconUrl
	 *            图片url
	 * @return 返回设置的装饰图片
	 */
	public Viewicon setViewicon(int type, String bindingId, String iconUrl);

	/**
	 * 获得配置信息对象的缺省图片（对应不存在绑定的装饰图片，获得改信息的对象）
	 * 
	 * @param configObject
	 *            配置信息对象
	 * @return 默认装饰图片
	 */
	public Viewicon getDefaultViewicon(Object configObject);

	/**
	 * 获得某个装饰图片类型的缺省图片（对应不存在绑定的装饰图片，获得改类型的装饰图片）
	 * 
	 * @param type
	 *            装饰图片类型
	 * @param id
	 *            装饰图片id
	 * @return 默认装饰图片
	 */
	public Viewicon getDefaultViewicon(int type, String id);

	/**
	 * 获得所有的装饰图片对象
	 * 
	 * @return Viewicon对象数组
	 */
	public Viewicon[] getAllViewicon();
}
