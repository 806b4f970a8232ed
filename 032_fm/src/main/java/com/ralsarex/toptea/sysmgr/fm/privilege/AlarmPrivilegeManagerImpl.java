package com.ralsarex.toptea.sysmgr.fm.privilege;

import com.ralsarex.toptea.auc.AuthorizationInfo;
import com.ralsarex.toptea.auc.PrivilegeInfo;
import com.ralsarex.toptea.auc.SecurityManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 由用户在被管对象域的查看权限（角色的包含、排除路径）得出告警路径权限
 */
public class AlarmPrivilegeManagerImpl implements AlarmPrivilegeManager {

	/** 被管对象域 */
	public static final String DOMAIN_NAME = "被管对象域";

	private SecurityManager securityManager;

	public void setSecurityManager(SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public PathPrivilege getPrivilegeByUserId(String userId, String[] paths, String[] excludePaths) {
		List<String> includes = new ArrayList<String>();
		List<List<String>> includeExcludes = new ArrayList<List<String>>();
		List<String> excludes = new ArrayList<String>();
		Iterator auths = securityManager.listAuthorizations(userId).iterator();
		while (auths.hasNext()) {
			String roleId = ((AuthorizationInfo) auths.next()).getRoleId();
			List<String> roleIncludes = new ArrayList<String>();
			List<String> roleExcludes = new ArrayList<String>();
			Iterator it = securityManager.listPrivileges(roleId).iterator();
			while (it.hasNext()) {
				PrivilegeInfo p = (PrivilegeInfo) it.next();
				String ops = p.getOperations();
				if (!DOMAIN_NAME.equals(p.getDomainName()) || ops == null
						|| (ops.indexOf('*') == -1 && ops.indexOf('r') == -1)) {
					continue;
				}
				_addDotPaths(roleIncludes, p.getIncludes());
				_addDotPaths(roleExcludes, p.getExcludes());
			}
			for (int i = 0; i < roleIncludes.size(); i++) {
				includes.add(roleIncludes.get(i));
				includeExcludes.add(roleExcludes);
			}
		}
		if (excludePaths != null) {
			for (int i = 0; i < excludePaths.length; i++) {
				excludes.add(excludePaths[i]);
			}
		}
		String[] requested = (paths == null || paths.length == 0) ? new String[] { "" } : paths;

		PathPrivilege privilege = new PathPrivilege();
		List<String> done = new ArrayList<String>();
		for (int i = 0; i < includes.size(); i++) {
			List<String> groupExcludes = new ArrayList<String>(includeExcludes.get(i));
			groupExcludes.addAll(excludes);
			for (int j = 0; j < requested.length; j++) {
				// 允许路径与查询路径中较深的一个
				String include;
				if (_isUnder(requested[j], includes.get(i))) {
					include = requested[j];
				} else if (_isUnder(includes.get(i), requested[j])) {
					include = includes.get(i);
				} else {
					continue;
				}
				if (done.contains(include) || _isUnderAny(include, groupExcludes)) {
					continue;
				}
				done.add(include);
				PathPrivilegeGroup group = new PathPrivilegeGroup(new PathPrivilegeUnit(include));
				for (int k = 0; k < groupExcludes.size(); k++) {
					if (_isUnder(groupExcludes.get(k), include)) {
						group.getExcludeUnitList().add(new PathPrivilegeUnit(groupExcludes.get(k)));
					}
				}
				privilege.getGroupList().add(group);
			}
		}
		return privilege;
	}

	/**
	 * 域路径转为点分路径："/" 为 ""，"/22/3" 为 "22.3"
	 */
	private void _addDotPaths(List<String> list, String[] domainPaths) {
		if (domainPaths == null) {
			return;
		}
		for (int i = 0; i < domainPaths.length; i++) {
			String path = domainPaths[i].replace('/', '.');
			list.add(path.startsWith(".") ? path.substring(1) : path);
		}
	}

	/**
	 * path 是否为 base 本身或其下的路径，"" 包含全部
	 */
	private boolean _isUnder(String path, String base) {
		return base.length() == 0 || path.equals(base) || path.startsWith(base + ".");
	}

	private boolean _isUnderAny(String path, List<String> bases) {
		for (int i = 0; i < bases.size(); i++) {
			if (_isUnder(path, bases.get(i))) {
				return true;
			}
		}
		return false;
	}
}
