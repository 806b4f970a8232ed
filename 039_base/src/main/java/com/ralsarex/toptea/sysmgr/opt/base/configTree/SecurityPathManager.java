/*
 * Listens on the "cm" topic for MapEvents. When an event's "type" entry is "updateTreeNodePath",
 * it rewrites the include and exclude paths of every privilege in one fixed domain, using the
 * old-to-new path map carried in the event, and saves each changed privilege through the security
 * manager. init must run after setEventCenter, and securityManager must be set before such an
 * event arrives.
 */
package com.ralsarex.toptea.sysmgr.opt.base.configTree;

import com.ralsarex.toptea.auc.PrivilegeInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.MapEvent;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 权限管理路径监听器，当同步更新时更新授权规则中的路径
 *
 */
public class SecurityPathManager implements Listener {
	private TopicEventCenter eventCenter;

	private com.ralsarex.toptea.auc.SecurityManager securityManager;

	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	public void setSecurityManager(
			com.ralsarex.toptea.auc.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public void init() {
		eventCenter.addListener("cm", this);
	}

	public boolean accepts(EventObject event) {
		if (event instanceof MapEvent) {
			return true;
		}
		return false;
	}

	public String getId() {
		return getClass().getName();
	}

	public void onEvent(EventObject event) {
		MapEvent mapEvent = (MapEvent) event;
		Map map = new HashMap();
		Map pathMap = new HashMap();
		try {
			map = mapEvent.getMap();
			// Scans every entry and keeps the last Map-valued one seen as the path mapping; if no
			// value is a Map, pathMap stays empty and no path is rewritten.
			for (Iterator it = map.keySet().iterator(); it.hasNext();) {
				Object o = it.next();
				if (map.get(o) instanceof Map) {
					pathMap = (Map) map.get(o);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if ("updateTreeNodePath".equals(map.get("type"))) {
			// 树节点路径变更时更新授权规则中的路径
			ArrayList<PrivilegeInfo> privilegeList = (ArrayList<PrivilegeInfo>) securityManager
					.listPrivilegesByDoMain("被管对象域");
			for (int i = 0; i < privilegeList.size(); i++) {
				PrivilegeInfo info = privilegeList.get(i);
				String includePath = getNewPath(info.getIncludes(), pathMap);
				String excludesPath = getNewPath(info.getExcludes(), pathMap);
				boolean isUpdate = false;
				// A privilege is saved only when at least one side produced a non-empty mapped
				// path; the result is prefixed with "/" to restore the leading slash removed
				// during lookup.
				if(includePath != null && includePath.length() != 0) {
					info.set_includes_str_("/" + includePath);
					isUpdate = true;
				}
				if(excludesPath != null && excludesPath.length() != 0) {
					info.set_excludes_str_("/" + excludesPath);
					isUpdate = true;
				}
				if(isUpdate) {
					securityManager.updatePrivilege(info);
				}
			}
		}
	}

	/**
	 * Maps old paths to new ones: "/a/b" is looked up as key "a.b", and a mapped value "a.c"
	 * becomes "a/c". Results are joined with ";", entries with no mapping or mapped to "" or "[]"
	 * are dropped, and null is returned when nothing maps.
	 */
	private String getNewPath(String[] oldPath, Map pathMap) {
		if (oldPath != null) {
			StringBuffer newIncludesStr = new StringBuffer();
			for (int j = 0; j < oldPath.length; j++) {
				if (oldPath[j] != null) {
					String key = oldPath[j];
					if (key.startsWith("/")) {
						key = key.substring(1, key.length());
					}
					String newPath = (String) pathMap.get(key.replaceAll("/",
							"."));
					if (newPath != null && !"".equals(newPath)
							&& !"[]".equals(newPath)) {
						newIncludesStr.append(newPath.replaceAll("\\.", "/"));
						newIncludesStr.append(";");
					}
				}
			}
			if (newIncludesStr.length() != 0) {
				// Every appended path is followed by ";", so the trailing separator is cut here,
				// e.g. "a/c;x/y;" becomes "a/c;x/y".
				if(newIncludesStr.toString().endsWith(";")) {
					return newIncludesStr.substring(0, newIncludesStr.length() - 1);
				}
				return newIncludesStr.toString();
			}
		}
		return null;
	}

	public static void main(String[] agrs) {
		
	}
}
