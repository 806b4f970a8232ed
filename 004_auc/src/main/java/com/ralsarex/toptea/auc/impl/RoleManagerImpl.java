/*
 * Wraps an injected SecurityManager to list, look up, create and delete roles and to map a user's
 * authorizations to roles. Callers must set the security manager before any other method runs.
 */
package com.ralsarex.toptea.auc.impl;

import com.ralsarex.toptea.auc.AuthorizationInfo;
import com.ralsarex.toptea.auc.PrivilegeInfo;
import com.ralsarex.toptea.auc.RoleInfo;
import com.ralsarex.toptea.auc.RoleManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class RoleManagerImpl implements RoleManager {
	private com.ralsarex.toptea.auc.SecurityManager securityManager = null;

	public void setSecurityManager(
			com.ralsarex.toptea.auc.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public RoleInfo[] getRoleList() {
		Collection col = securityManager.listRoles();
		RoleInfo[] rolelist = new RoleInfo[col.size()];
		col.toArray(rolelist);
        // Sorting uses the natural ordering, so every RoleInfo must be Comparable, or a
        // ClassCastException is thrown.
        Arrays.sort(rolelist);
		return rolelist;
	}

	public AuthorizationInfo[] getAuthorizationList(String userId) {
		// A null or empty user id gives an empty array, so getUserRoles gives none either.
		if (userId != null && !"".equals(userId)) {
			Collection col = securityManager.listAuthorizations(userId);
			AuthorizationInfo[] list = new AuthorizationInfo[col.size()];
			col.toArray(list);

			return list;
		} else {
			return new AuthorizationInfo[0];
		}
	}

	public RoleInfo[] getUserRoles(String userId) {
		AuthorizationInfo[] authorizations = getAuthorizationList(userId);
		RoleInfo[] roles = new RoleInfo[authorizations.length];

		for (int i = 0; i < roles.length; i++) {
			// Roles follow the order of the authorizations, one for each authorization, so a role
			// granted twice appears twice.
			roles[i] = getRoleById(authorizations[i].getRoleId());
		}

		return roles;
	}

	public RoleInfo getRoleById(String roleId) {
		return securityManager.getRoleById(roleId);
	}

	public RoleInfo createRole(String name) {
		return securityManager.createRole(name);
	}

	public void deleteRole(String roleId) {
		if (roleId == null || roleId.length() == 0)
			return;
		// The role's privileges are listed before the role is removed, and then each of them is
		// removed in turn.
		Collection privs = securityManager.listPrivileges(roleId);
		securityManager.removeRole(roleId);
        Iterator iter = privs.iterator();
		while(iter.hasNext()){
            PrivilegeInfo inf = (PrivilegeInfo)iter.next();
			securityManager.removePrivilege(inf.getId());
		}
	}
}
