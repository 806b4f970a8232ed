/*
 * Wraps a MoInfo as a script object whose getters read through to it and whose setters only record
 * changes. The first change to an instance registers it in a per-thread map keyed by mo id.
 * commitDirtyMo later copies each recorded change onto a clone of the MoInfo and passes the clone
 * to ConfigManager.updateMo, while clearDirtyMo drops the map. Reads of caption, description and
 * custom attributes prefer recorded values, so a script sees its own pending edits, whereas
 * setState goes straight to ConfigManager.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.script;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * 脚本对象代理.<br>
 * 封装MoInfo对象，提供面向对象的访问.
 *
 */
public class TMo extends ScriptableObject {
	private static final long serialVersionUID = -715017876904273720L;

	/**
	 * Per thread, a map from mo dot id to the modified TMo; null until the first change on that
	 * thread.
	 */
	static ThreadLocal dirtyList = new ThreadLocal();

	private MoInfo mo;

	// 被修改的mo属性.
	private HashMap dirtyAttributes;

	// 子mo.
	private Scriptable children;

	/**
	 * These names have dedicated accessors; getAttribute returns null for them and setAttribute
	 * ignores them, e.g. getAttribute("caption") is null.
	 */
	private static List BASE_ATTS = Arrays.asList(new String[] { "id", "dn",
			"type", "enabled", "children", "owner", "caption", "description",
			"state" });

	public void set(MoInfo mo) {
		this.mo = mo;
	}

	public MoInfo get() {
		return mo;
	}

	public String getClassName() {
		return "Mo";
	}

	private void jsConstructor() {

	}

	/**
	 * 设置脏标记.
	 */
	private void dirty() {
		Map list = (Map) dirtyList.get();
		if (list == null) {
			list = new HashMap();
			dirtyList.set(list);
		}
		// Registration happens once per instance; because the map is keyed by dot id, a later TMo
		// for the same mo replaces an earlier entry.
		if (dirtyAttributes == null) {
			dirtyAttributes = new HashMap();
			list.put(mo.getDotId(), this);
		}
	}

	static TMo getDirtyMo(String moId) {
		HashMap list = (HashMap) dirtyList.get();
		if (list != null) {
			return (TMo) list.get(moId);
		}
		return null;
	}

	static void clearDirtyMo() {
		dirtyList.set(null);
	}

	/**
	 * 提交所有脏对象.
	 */
	static void commitDirtyMo() {
		HashMap list = (HashMap) dirtyList.get();
		if (list != null) {
			try {
				// 更新被修改的TMo.
				Iterator it = list.values().iterator();
				while (it.hasNext()) {
					TMo mo = (TMo) it.next();
					// Changes go onto a clone, leaving the MoInfo held by the wrapper as loaded.
					MoInfo moInfo = (MoInfo) mo.mo.clone();
					Iterator attrs = mo.dirtyAttributes.entrySet().iterator();
					while (attrs.hasNext()) {
						Map.Entry e = (Map.Entry) attrs.next();
						// caption and description have their own MoInfo setters; every other key
						// is written as a plain attribute.
						if (e.getKey().equals("caption")) {
							moInfo.setCaption((String) e.getValue());
						} else if (e.getKey().equals("description")) {
							moInfo.setDescription((String) e.getValue());
						} else {
							moInfo.setAttribute((String) e.getKey(), (String) e
									.getValue());
						}
					}
					TriggerRoot.getRoot(mo).getConfigManager().updateMo(moInfo);
				}
			} catch (Exception e) {
				// Any failure, updateMo included, stops the remaining commits and surfaces as
				// BaseException.
				throw new BaseException(e);
			}
		}
	}

	public String jsGet_id() {
		return this.mo.getDotId();
	}

	public String jsGet_dn() {
		return this.mo.getDn();
	}

	public String jsGet_type() {
		return this.mo.getType().getType();
	}

	public boolean jsGet_enable() {
		return this.mo.isEnable();
	}

	public Scriptable jsGet_children() {
		// Computed on first access and cached, so children added later are not seen; each child is
		// wrapped as a MoInfo by the context's wrap factory.
		if (children == null) {
			MoInfo[] childMos = TriggerRoot.getRoot(this).getConfigManager()
					.findMoByOwnerMo(mo.getDotId());
			Object[] childWraps = new Object[childMos.length];
			Context cx = Context.getCurrentContext();
			for (int i = 0; i < childMos.length; i++) {
				childWraps[i] = cx.getWrapFactory().wrap(cx, this.getParentScope(),
						childMos[i], MoInfo.class);
			}
			children = cx.newArray(this.getParentScope(), childWraps);
		}
		return children;
	}

	public MoInfo jsGet_owner() {
		return this.mo.getOwner();
	}

	public String jsGet_caption() {
		if (dirtyAttributes != null) {
			String c = (String) dirtyAttributes.get("caption");
			if (c != null) {
				return c;
			}
		}
		return this.mo.getCaption();
	}

	public String jsGet_description() {
		if (dirtyAttributes != null) {
			String c = (String) dirtyAttributes.get("description");
			if (c != null) {
				return c;
			}
		}
		return this.mo.getDescription();
	}

	public void jsSet_caption(String caption) {
		dirty();
		dirtyAttributes.put("caption", caption);
	}

	public void jsSet_description(String description) {
		dirty();
		dirtyAttributes.put("description", description);
	}

	public String jsFunction_getState() {
		return this.mo.getState();
	}

	/**
	 * 更新mo的状态.<br>
	 * 
	 * @param state 状态
	 * @param includeSub 是否同时更新所有子对象，未给出时为true
	 * 
	 */
	public void jsFunction_setState(String state, Object includeSub) {
		boolean flag = true;
		// An omitted second argument arrives as Undefined and keeps the default of true.
		if (includeSub != Undefined.instance) {
			flag = Context.toBoolean(includeSub);
		}
		TriggerRoot.getRoot(this).getConfigManager().updateMoState(mo.getDotId(), state,
				flag);
	}

	public Object jsFunction_getAttribute(String name) {
		String att = null;
		if (BASE_ATTS.indexOf(name) == -1) {
			if (dirtyAttributes != null) {
				att = (String) dirtyAttributes.get(name);
			}
			if (att == null) {
				att = mo.getAttribute(name);
			}
		}
		if (att != null) {
			// 此处，如果属性是@refer类型，则将id重定向到一个MoInfo对象实例.
			AttributeMetadata am = mo.getType().getAttribute(name);
			// A VALUE_MO attribute holds a mo id, which is replaced by the MoInfo found for it; a
			// pending edited value is resolved the same way.
			if (am != null && am.getType() == AttributeMetadata.VALUE_MO) { // refer
				return TriggerRoot.getRoot(this).getConfigManager()
						.findMoById(att);
			}
		}
		return att;
	}

	/**
	 * 设置属性值，基本属性不可设置；修改在提交脏对象时写回
	 */
	public void jsFunction_setAttribute(String name, Object value) {
		if (BASE_ATTS.indexOf(name) == -1) {
			String v = null;
			// A TMo value is stored as its id, matching how getAttribute resolves reference
			// attributes back to MoInfo.
			if (value instanceof TMo) {
				v = ((TMo) value).jsGet_id();
			} else {
				v = Context.toString(value);
			}
			dirty();
			dirtyAttributes.put(name, v);
		}
	}

}
