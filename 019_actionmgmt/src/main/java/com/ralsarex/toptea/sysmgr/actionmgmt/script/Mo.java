/*
 * Wraps a configuration tree object (MoInfo) for scripts as "Mo". Reads go to MoInfo, except
 * caption, description and custom attributes, which first check edits the script has made. Those
 * edits are staged in dirtyAttributes, and on its first edit the Mo is registered in a per-thread
 * map. commitDirtyMo writes each staged Mo back through the config manager, and clearDirtyMo drops
 * the staged set. setState and the child lookup call the config manager directly.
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

public class Mo extends ScriptableObject {

  private static final long serialVersionUID = -715017876904273720L;
  /**
   * Per-thread map from MoInfo dot id to the edited Mo, so edits made on one thread are not
   * committed by another.
   */
  static ThreadLocal dirtyList = new ThreadLocal();
  private MoInfo mo;
  private HashMap dirtyAttributes;
  private Scriptable children;

  /**
   * These names are served by dedicated getters. getAttribute returns null for them, and
   * setAttribute ignores them.
   */
  private static List BASE_ATTS =
                      Arrays.asList(new String[] {"id", "dn", "type", "enabled",
                                    "children", "owner", "caption", "description", "state"});

  public Mo() {
  }

  public void set(MoInfo mo) {
    this.mo = mo;
  }

  public MoInfo get() {
    return mo;
  }

  private void jsConstructor() {
  }

  private void dirty() {
    Map list = (Map)dirtyList.get();
    if (list == null) {
      list = new HashMap();
      dirtyList.set(list);
    }
    // A null dirtyAttributes means this Mo is not registered yet. The map is created and the Mo
    // registered together, so each Mo is added once. A second Mo with the same id replaces the
    // first in the map.
    if (this.dirtyAttributes == null) {
      this.dirtyAttributes = new HashMap();
      list.put(mo.getDotId(), this);
    }
  }

  static Mo getDirtyMo(String moId) {
    HashMap list = (HashMap)dirtyList.get();
    if (list != null) {
      return (Mo)list.get(moId);
    }
    return null;
  }

  static void clearDirtyMo() {
    dirtyList.set(null);
  }

  /**
   * 提交对Mo的修改
   */
  static void commitDirtyMo() {
    HashMap list = (HashMap)dirtyList.get();
    if (list != null) {
      try {
        for (Iterator it = list.values().iterator(); it.hasNext(); ) {
          Mo mo = (Mo)it.next();
          MoInfo moInfo = (MoInfo)mo.mo.clone();
          for (Iterator attrIter = mo.dirtyAttributes.entrySet().iterator();
               attrIter.hasNext(); ) {
            Map.Entry e = (Map.Entry)attrIter.next();
            // caption and description go to their own setters, and every other key is stored as a
            // plain attribute.
            if (e.getKey().equals("caption")) {
              moInfo.setCaption((String)e.getValue());
            }
            else if (e.getKey().equals("description")) {
              moInfo.setDescription((String)e.getValue());
            }
            else {
              moInfo.setAttribute((String)e.getKey(), (String)e.getValue());
            }
          }
          Root.getRoot(mo).getConfigManager().updateMo(moInfo);
        }
      }
      catch (Exception e) {
        // A failure stops the loop, so the Mos after it are not updated, and the error is rethrown
        // as a BaseException.
        throw new BaseException(e);
      }
    }
  }

  public String getClassName() {
    return "Mo";
  }

  public String jsGet_id() {
    return mo.getDotId();
  }

  public String jsGet_dn() {
    return mo.getDn();
  }

  public String jsGet_type() {
    return mo.getType().getType();
  }

  public boolean jsGet_enable() {
    return mo.isEnable();
  }

  public Scriptable jsGet_children() {
    // Children are fetched once and cached for the life of this wrapper. Each child is wrapped as
    // a MoInfo through the context's WrapFactory, not as a Mo.
    if (children == null) {
      MoInfo[] childInfos = Root.getRoot(this).getConfigManager().
          findMoByOwnerMo(mo.getDotId());
      Object[] wrapped = new Object[childInfos.length];

      Context cx = Context.getCurrentContext();
      for (int i = 0; i < childInfos.length; i++)
        wrapped[i] = cx.getWrapFactory().wrap(cx,
            this.getParentScope(), childInfos[i],
            MoInfo.class);

      children = cx.newArray(this.getParentScope(), wrapped);
    }
    return children;
  }

  public MoInfo jsGet_owner() {
    return mo.getOwner();
  }

  public String jsGet_caption() {
    if (dirtyAttributes != null) {
      String c = (String)dirtyAttributes.get("caption");
      if (c != null) {
        return c;
      }
    }
    return mo.getCaption();
  }

  public String jsGet_description() {
    if (dirtyAttributes != null) {
      String c = (String)dirtyAttributes.get("description");
      if (c != null) {
        return c;
      }
    }
    return mo.getDescription();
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
    return mo.getState();
  }

  public void jsFunction_setState(String state, Object includeSub) {
    boolean flag = true;
    // When the second argument is omitted, the new state also applies to sub-objects. Otherwise
    // the argument is converted with Context.toBoolean.
    if (includeSub != Undefined.instance) {
      flag = Context.toBoolean(includeSub);
    }
    Root.getRoot(this).getConfigManager().updateMoState(mo.getDotId(), state,
        flag);
  }

  public Object jsFunction_getAttribute(String name) {
    String att = null;
    if (this.BASE_ATTS.indexOf(name) == -1) {
      if (dirtyAttributes != null) {
        att = (String)dirtyAttributes.get(name);
      }
      if (att == null) {
        att = mo.getAttribute(name);
      }
    }

    // If the attribute's metadata marks it as a Mo reference, the stored value is used as an id,
    // and the object found by findMoById is returned instead of the string.
    if (att != null) {
      AttributeMetadata am = mo.getType().getAttribute(name);
      if (am != null && am.getType() == AttributeMetadata.VALUE_MO) {
        return Root.getRoot(this).getConfigManager().findMoById(att);
      }
    }
    return att;
  }

  public void jsFunction_setAttribute(String name, Object value) {
    if (this.BASE_ATTS.indexOf(name) == -1) {
      String v = null;
      // A Mo value is stored as its dot id, which getAttribute resolves back into an object.
      if (value instanceof Mo) {
        v = ( (Mo) (value)).jsGet_id();
      }
      else {
        v = Context.toString(value);
      }
      dirty();
      dirtyAttributes.put(name, v);
    }
  }
}
