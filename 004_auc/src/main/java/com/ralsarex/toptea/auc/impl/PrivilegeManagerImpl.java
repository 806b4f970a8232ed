/*
 * Manages per-role, per-domain privileges by passing calls on to an injected SecurityManager,
 * which must be set before any method runs. Domain names are listed once and cached in a static
 * field that every instance shares. listPrivileges returns a role's privileges sorted by domain
 * name; findDomainPrivileges looks up the entry for one domain in such a list and creates a
 * default privilege when there is none. Updating a privilege means removing the old record and
 * adding a new one.
 */
package com.ralsarex.toptea.auc.impl;

import com.ralsarex.toptea.auc.AuthorizationInfo;
import com.ralsarex.toptea.auc.PrivilegeInfo;
import com.ralsarex.toptea.auc.PrivilegeManager;
import com.ralsarex.toptea.auc.SecurityDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PrivilegeManagerImpl implements PrivilegeManager {
	private com.ralsarex.toptea.auc.SecurityManager securityManager;
    /**
     * Static and volatile, so the domain names loaded on the first call are seen by every thread
     * and instance and are never loaded again.
     */
    private static volatile String[] domainNameList = null;

	public PrivilegeManagerImpl() {
	}

	public void setSecurityManager(
			com.ralsarex.toptea.auc.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/**
	 * @see com.ralsarex.toptea.auc.PrivilegeManager#getAuthorizationList(java.lang.String)
	 */
	public AuthorizationInfo[] getAuthorizationList(String userid) {
		// A null or empty user id gives an empty array without calling the security manager.
		if (userid != null && !"".equals(userid))
			return (AuthorizationInfo[]) (securityManager
					.listAuthorizations(userid)).toArray(new AuthorizationInfo[0]);
		else
			return new AuthorizationInfo[0];
	}

	/**
	 * @see com.ralsarex.toptea.auc.PrivilegeManager#updatePrivilege(java.lang.String,
	 *      java.lang.String, java.lang.String, java.lang.String,
	 *      java.lang.String)
	 */
	public PrivilegeInfo updatePrivilege(String oldprivId, String roleId,
			String domainName, String first, String second, String option) {
		if (roleId == null || roleId.equals("") || domainName == null
				|| domainName.equals(""))
			return null;
		// Null parts become "", and "".split(";") gives a one-element array holding "", while
		// "a;b" gives {"a","b"}.
		first = (first == null) ? "" : first;
		second = (second == null) ? "" : second;
		option = (option == null) ? "" : option;

		// The old privilege is removed before the new one is added; if addPrivilege then fails,
		// the old one is already gone.
		if (oldprivId != null && !oldprivId.equals(""))
			securityManager.removePrivilege(oldprivId);
		return securityManager.addPrivilege(roleId, domainName,
				first.split(";"), second.split(";"), option);
	}

	/**
	 * @see com.ralsarex.toptea.auc.PrivilegeManager#createPrivilege(java.lang.String,
	 *      java.lang.String)
	 */
	public PrivilegeInfo createPrivilege(String roleId, String domainName) {
		if (roleId == null || roleId.length() == 0 || domainName==null || domainName.length()==0)
			return null;
		// A new privilege starts with first part {"/"}, an empty second part and option "*".
		return securityManager.addPrivilege(roleId, domainName,
				new String[] { "/" }, new String[0], "*");
	}

	/**
	 * @see com.ralsarex.toptea.auc.PrivilegeManager#removePrivilege(java.lang.String)
	 */
	public void removePrivilege(String privid) {
		securityManager.removePrivilege(privid);
	}

	public PrivilegeInfo getPrivilegeInfoById(String privId, String roleId) {
		Collection col = securityManager.listPrivileges(roleId);
		PrivilegeInfo[] privs = new PrivilegeInfo[col.size()];
		col.toArray(privs);
		for (int i = 0; i < privs.length; i++) {
			// Every listed privilege needs a non-null id, or this comparison throws.
			if (privs[i].getId().equals(privId))
				return privs[i];
		}
		// When nothing matches, the result is a new PrivilegeInfo with only the role id set, never
		// null.
		PrivilegeInfo rv = new PrivilegeInfo();
		rv.setRoleId(roleId);
		return rv;
	}

	public String[] listDomainName() {
        if (domainNameList == null) {
    		Collection col = securityManager.listDomains();
    		Object[] obj = col.toArray();
    		String[] names = new String[obj.length];
    		for (int i = 0; i < obj.length; i++) {
    			names[i] = ((SecurityDomain) obj[i]).getName();
    		}
    		// The names are sorted before caching, so callers get them in alphabetical order.
    		Arrays.sort(names);
    		domainNameList = names;
        }
		return domainNameList;
	}

	public String[] listCreateDomainName(String roleid) {
		String[] all = listDomainName();
		// For a null or empty role, the shared cached array itself is returned.
		if (roleid == null || roleid.length() == 0)
			return all;
		Collection col = securityManager.listPrivileges(roleid);
		PrivilegeInfo[] privs = new PrivilegeInfo[col.size()];
		col.toArray(privs);
		List list = new ArrayList();
		String domainname = null;
		// Keeps each domain the role holds no privilege in, e.g. domains {a,b,c} with a privilege
		// on b give {a,c}.
		for (int j = 0; j < all.length; j++) {
			boolean isFound = false;
			domainname = all[j];

			for (int k = 0; k < privs.length; k++) {
				if (privs[k].getDomainName().equals(domainname)) {
					isFound = true;
					break;
				}
			}
			if (!isFound)
				list.add(domainname);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Scans the security manager's domains on each call, without the cached name list, and returns
	 * null when no name matches.
	 */
	public SecurityDomain getSecurityDomainByName(String domainname) {
		if (domainname == null)
			return null;

		Collection col = securityManager.listDomains();
		Object[] obj = col.toArray();
		SecurityDomain sd = null;
		for (int i = 0; i < obj.length; i++) {
			sd = (SecurityDomain) obj[i];
			if (domainname.equals(sd.getName()))
				return sd;
		}
		return null;
	}

	/**
	 * @see com.ralsarex.toptea.auc.PrivilegeManager#listPrivileges(java.lang.String)
	 */
	public List listPrivileges(String roleId) {
		Collection privs = securityManager.listPrivileges(roleId);
		ArrayList privb = new ArrayList();
		Iterator it2 = privs.iterator();
        while (it2.hasNext()) {
            PrivilegeInfo inf = (PrivilegeInfo) it2.next();
			// Entries that are null or have no domain name are dropped.
			if (inf != null && inf.getDomainName() != null) {
				int idx = privb.size();
                // Insertion sort: each privilege goes before the first one with a greater domain
                // name, so equal names keep their arrival order, e.g. c, a, b become a, b, c.
                for (int i = 0; i < privb.size(); i++) {
                    PrivilegeInfo tempinf = (PrivilegeInfo) privb.get(i);
					if (tempinf.getDomainName().compareTo(inf.getDomainName()) > 0) {
						idx = i;
						break;
					}
				}
				privb.add(idx, inf);
			}
		}
		return privb;
	}

	/**
	 * @see com.ralsarex.toptea.auc.PrivilegeManager#findDomainPrivileges(java.lang.String,
	 *      java.lang.String, java.util.List)
	 */
	public PrivilegeInfo findDomainPrivileges(String roleId,
			String domainName, List privlist) {
		PrivilegeInfo inf = null;
		// A null or empty list is replaced by a fresh sorted list for the role.
		if (privlist == null || privlist.size() == 0)
			privlist = listPrivileges(roleId);
		Iterator it2 = privlist.iterator();
		while (it2.hasNext()) {
			inf = (PrivilegeInfo) it2.next();
			if (inf == null || inf.getDomainName() == null)
				continue;
			if (inf.getDomainName().equals(domainName)) {
				return inf;
			}
		}
		// With no match, a default privilege is created and returned; this is null when the role
		// or domain is null or empty.
		return createPrivilege(roleId, domainName);
	}

}
