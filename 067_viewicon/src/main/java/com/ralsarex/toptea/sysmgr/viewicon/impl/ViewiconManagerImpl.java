/*
 * Stores icon bindings in the database through Hibernate and keeps a copy in a synchronized
 * in-memory map keyed by ViewiconPK. init loads every row into the map and must run before any
 * lookup, because all find methods read only the map. The add, update and remove methods write to
 * the database first, then change the map, then write an audit entry whose failure is only logged.
 * Lookups by config object first unwrap a tree node, then match by kind: MO by dot id, metadata by
 * type, URL by text. The default lookups fall back to the "#" entry of the type and finally to
 * (TYPE_UNDEFINE, "#").
 */
package com.ralsarex.toptea.sysmgr.viewicon.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.viewicon.Type;
import com.ralsarex.toptea.sysmgr.viewicon.Viewicon;
import com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager;
import com.ralsarex.toptea.sysmgr.viewicon.ViewiconPK;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * 用于实现各种顶层显示图标的注册、删除等
 * 
 * 
 */

public class ViewiconManagerImpl extends HibernateDaoSupport implements
		ViewiconManager
{
	/**
	 * findViewicon(int, String) builds a fresh key for every lookup, so hits depend on ViewiconPK
	 * comparing by value. Single calls are atomic, but iterating over the map needs the map's own
	 * lock.
	 */
	private Map pk2Vi = Collections.synchronizedMap(new HashMap());

	/**
	 * 初始化，从数据库（通过spring hibernate framework包装后）中加载所有的图标注册信息到内存中
	 * @see org.springframework.orm.hibernate.support.HibernateDaoSupport#getHibernateTemplate()
	 */
	@SuppressWarnings("unchecked")
    public void init()
	{
		// Adds or replaces map entries without clearing the map first, so a second call keeps
		// entries that are absent from the database.
		List list = this.getHibernateTemplate().loadAll(ViewiconEntity.class);
		for (Iterator it = list.iterator(); it.hasNext();)
		{
			ViewiconEntity vie = (ViewiconEntity) it.next();
			this.pk2Vi.put(vie.getViewiconPK(), vie);
		}
	}

	/**
	 * 用于增加配置信息对应的装饰图片信息,
	 * 如果pk已经存在，则调用updateViewicon 
	 * 
	 * @param viewicon
	 *            装饰图片信息对象
	 */
	public void addViewicon(Viewicon viewicon)
	{
		// Existence is checked against the map, not the database. An existing key takes the update
		// path, which replaces the map entry with this object.
		if (this.findViewicon(viewicon.getType(), viewicon.getId()) != null)
		{
			this.updateViewicon(viewicon);
		}
		else
		{
			// If save throws, the map is left unchanged and nothing is logged.
			this.getHibernateTemplate().save(viewicon);
			this.pk2Vi.put(viewicon.getViewiconPK(), viewicon);
			try
            {
			    log.log("icon", viewicon.getId(), "新增图标:" + viewicon);
            }
            catch (Exception e)
            {
                logger.error("", e);
            }
		}
	}
	
	private BusinessLogger log = null;
	
	public void setLog(BusinessLogger log)
	{
	    this.log = log;
	}

	/**
	 * 删除配置信息对应的装饰图片信息
	 * 
	 * @param viewicon
	 *            装饰图片信息对象
	 */
	public void removeViewicon(Viewicon viewicon)
	{
		// The audit entry is written only if the map actually held this key.
		this.getHibernateTemplate().delete(viewicon);
		if (this.pk2Vi.remove(viewicon.getViewiconPK()) != null)
		{
			try
            {
			    log.log("icon", viewicon.getId(), "删除图标:" + viewicon);
            }
            catch (Exception e)
            {
                logger.error("", e);
            }
		}
	}

	/**
	 * 用于修改已经存在的装饰图片信息
	 * 
	 * @param viewicon
	 *            已经存在的装饰图片信息
	 */
	public void updateViewicon(Viewicon viewicon)
	{
		// Expects the row to exist already. addViewicon routes here only when the key is already
		// in the map.
		this.getHibernateTemplate().update(viewicon);
		this.pk2Vi.put(viewicon.getViewiconPK(), viewicon);
		try
        {
		    log.log("icon", viewicon.getId(), "更新图标:" + viewicon);
        }
        catch (Exception e)
        {
            logger.error("", e);
        }
	}

	/**
	 * 用主键查找装饰图片对象
	 * 
	 * @param pk
	 *            装饰图片对象的主键
	 * @return 装饰图片对象
	 */
	public Viewicon findViewicon(ViewiconPK pk)
	{
		// Reads only the map. Returns null when the key is absent.
		Viewicon vi = (Viewicon) this.pk2Vi.get(pk);
		if (vi != null)
		{
			return (vi);
		}
		return (null);
	}

	/**
	 * 用主键查找装饰图片对象
	 * 
	 * @param type
	 *            装饰图片类型
	 * @param id
	 *            装饰图片id
	 * @return 对应类型的id装饰图片对象
	 */
	public Viewicon findViewicon(int type, String id)
	{
		return (this.findViewicon(new ViewiconPK(type, id)));
	}

	/**
	 * @param cm
	 *            The cm to set.
	 */
	public void setCm(ConfigManager cm)
	{
		this.cm = cm;
	}

	/**
	 * 查找某个对象的装饰图片,<li/>当对象为ConfigTree的叶子节点时，先用getUserObject()获得真实的对象 <li/>如果对象为MoInfo，当存在MO绑定的图片时，返回该图片，否则返回其类型的默认图片
	 * <li/>如果对象为MetadataInfo，当存在Metadata绑定的图片时，返回该图片，否则返回为扩展图片或默认图片 <li/>如果对象为URL对象，返回URL对应的图片
	 * <li/>否则返回为null
	 * 
	 * @param configObject
	 *            配置信息对象
	 * @return 返回该配置信息对应的装饰图片
	 */
	public Viewicon findViewicon(Object configObject)
	{
		// A null object returns null. A tree node is unwrapped one level to its user object.
		if (configObject == null)
		{
			return (null);
		}
		Viewicon vi = null;
		if (configObject instanceof ConfigTreeNode)
		{
			configObject = ((ConfigTreeNode) configObject).getUserObject();
		}
		if ((configObject instanceof MoInfo))
		{
			MoInfo mi = (MoInfo) configObject;
			// An MO binding is keyed by its dot id. If there is none, the result is whatever
			// lookup succeeds for the value returned by mi.getType().
			vi = this.findViewicon(Type.TYPE_MO, mi.getDotId());
			if (vi == null)
			{
				vi = this.findViewicon(mi.getType());
			}
			return (vi);
		}
		else if ((configObject instanceof MetadataInfo))
		{
			MetadataInfo mdInfo = (MetadataInfo) configObject;
			// A metadata binding is keyed by its type string. If there is none, the result comes
			// from a lookup on its extend value.
			vi = this.findViewicon(Type.TYPE_METADATA, mdInfo.getType());
			if (vi == null)
			{
				return (this.findViewicon(mdInfo.getExtend()));
			}
			return (vi);
		}
		else if ((configObject instanceof URL))
		{
			// A URL binding is keyed by the URL's toString text.
			return (this.findViewicon(Type.TYPE_URL, configObject.toString()));
		}
		return (null);
	}

	private ConfigManager cm = null;

	/**
	 * 设置某个对象的装饰图片,<br> <li/>当对象为ConfigTree的叶子节点时，先用getUserObject()获得真实的对象 <li/>如果对象为MoInfo，创建绑定MO的Viewicon <li/>如果对象为MetadataInfo，创建绑定Metadata的Viewicon <li/>如果对象为URL对象，创建绑定URL的Viewicon
	 * <li/>否则返回为null
	 * 
	 * @param configObject
	 *            配置信息对象
	 * @param iconUrl
	 *            图片url
	 * @return 返回设置的装饰图片
	 */
	public Viewicon setViewicon(Object configObject, String iconUrl)
	{
		// A null object or a null URL stores nothing and returns null.
		if (configObject == null || iconUrl == null)
		{
			return (null);
		}
		ViewiconEntity vi = null;
		if (configObject instanceof ConfigTreeNode)
		{
			// The recursive call unwraps nested tree nodes until a non-node object is reached.
			return (this.setViewicon(((ConfigTreeNode) configObject)
					.getUserObject(), iconUrl));
		}
		if ((configObject instanceof MoInfo))
		{
			MoInfo mi = (MoInfo) configObject;
			vi = new ViewiconEntity(Type.TYPE_MO, mi.getDotId(), iconUrl);
		}
		else if ((configObject instanceof MetadataInfo))
		{
			MetadataInfo md = (MetadataInfo) configObject;
			vi = new ViewiconEntity(Type.TYPE_METADATA, md.getType(), iconUrl);
		}
		else if ((configObject instanceof URL))
		{
			vi = new ViewiconEntity(Type.TYPE_URL, configObject.toString(),
					iconUrl);
		}
		// Other object kinds create nothing and return null. Supported kinds go through
		// addViewicon, which inserts or updates.
		if (vi != null)
		{
			this.addViewicon(vi);
		}
		return (vi);
	}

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
	public Viewicon setViewicon(int type, String bindingId, String iconUrl)
	{
		// Accepts any type value and does not check for null; the entity is stored under (type,
		// bindingId).
		ViewiconEntity vi = new ViewiconEntity(type, bindingId, iconUrl);
		this.addViewicon(vi);
		return (vi);
	}

	/**
	 * 获得配置信息对象的缺省图片（对应不存在绑定的装饰图片，获得改信息的对象）
	 * 
	 * @param configObject
	 *            配置信息对象
	 * @return 默认装饰图片
	 */
	public Viewicon getDefaultViewicon(Object configObject)
	{
		// Fallback order: the bound icon, then the "#" entry of the MO or metadata category, then
		// (TYPE_UNDEFINE, "#"). For example, an unbound MoInfo with no (TYPE_MO, "#") entry
		// returns (TYPE_UNDEFINE, "#").
		Viewicon vi = this.findViewicon(configObject);
		if (vi != null)
		{
			return (vi);
		}
		if (configObject instanceof ConfigTreeNode)
		{
			configObject = ((ConfigTreeNode) configObject).getUserObject();
		}
		if ((configObject instanceof MoInfo))
		{
			vi = this.findViewicon(Type.TYPE_MO, "#");
		}
		if ((configObject instanceof MetadataInfo))
		{
			vi = this.findViewicon(Type.TYPE_METADATA, "#");
		}
		if (vi == null)
		{
			vi = this.findViewicon(Type.TYPE_UNDEFINE, "#");
		}
		return (vi);
	}

	/**
	 * 获得某个装饰图片类型的缺省图片（对应不存在绑定的装饰图片，获得改类型的装饰图片）
	 * 
	 * @param type
	 *            装饰图片类型
	 * @param id
	 *            装饰图片id
	 * @return 默认装饰图片
	 */
	public Viewicon getDefaultViewicon(int type, String id)
	{
		// Metadata and MO ids are resolved through ConfigManager to their config objects so that
		// the object fallbacks apply. If the object is not found, findViewicon(null) returns null.
		// Other types use the key directly. For example, (TYPE_TOP, "x") tries (4, "x"), then (4,
		// "#"), then (-1, "#").
		Viewicon vi = null;
		if (type == Type.TYPE_METADATA)
		{
			vi = this.findViewicon(this.cm.findMetadataByType(id));
		}
		else if (type == Type.TYPE_MO)
		{
			vi = this.findViewicon(this.cm.findMoById(id));
		}
		else
		{
			vi = this.findViewicon(type, id);
		}
		if (vi == null)
		{
			vi = findViewicon(type, "#");
		}
		if (vi == null)
		{
			vi = findViewicon(Type.TYPE_UNDEFINE, "#");
		}
		return (vi);
	}

	/**
	 * 获得所有的装饰图片对象
	 * 
	 * @return Viewicon对象数组
	 */
	public Viewicon[] getAllViewicon()
	{
		// Holding the map lock while copying makes other map calls wait. The array is a snapshot,
		// but the Viewicon objects in it are the same objects the map holds.
		synchronized (this.pk2Vi)
		{
			Viewicon[] vis = new Viewicon[this.pk2Vi.values().size()];
			this.pk2Vi.values().toArray(vis);
			return (vis);
		}
	}
}
