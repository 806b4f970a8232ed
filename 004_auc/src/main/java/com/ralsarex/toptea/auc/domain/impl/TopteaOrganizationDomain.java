/*
 * Keeps a cached array of organizations, one per top-level child of the group tree, and answers
 * user, login and password requests by delegating to a UserGroupManager. init builds the array and
 * registers this object as a tree listener. Any tree event calls reset, which detaches the
 * listener and marks the cache stale, so the next getOrganizations call runs init again.
 * setUserGroupManager must be called before init, reset or any lookup.
 */
package com.ralsarex.toptea.auc.domain.impl;

import com.ralsarex.toptea.auc.Organization;
import com.ralsarex.toptea.auc.OrganizationDomain;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.UserManager;
import com.ralsarex.toptea.auc.domain.GroupInfo;
import com.ralsarex.toptea.auc.domain.UserInfo;
import com.ralsarex.toptea.auc.impl.UserManagerImpl;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

public class TopteaOrganizationDomain implements OrganizationDomain, TreeModelListener,
		Serializable {


	protected UserGroupManager userGroupManager = null;

	protected UserManagerImpl userManager = null;

	/**
	 * Static, so it is shared by every instance: one init replaces the array all of them return.
	 * It stays null until an init has completed.
	 */
	private static TopteaOrganization[] organs = null;

	/**
	 * Set when the group tree changed and the organizations must be rebuilt.
	 */
	private volatile boolean orgchanged = false;



	/**
	 * Builds the organizations from the top-level groups of the group tree.
	 */
	public void init() {
		if (userGroupManager != null) {
			synchronized (this) {
				System.out.println("--OrganizationDomain init");
				// Removed before the tree is fetched and added back only after the new array is
				// stored. reset also removes it, so each rebuild removes the listener before
				// adding it.
				userGroupManager.removeTreeModelListener(this);
				GroupInfoNode orgroot = this.userGroupManager.fetchGroupTree(true, null);
				List roots = orgroot.getChildList();
				// Filled locally and stored in one assignment, so the shared array is never filled
				// in place. With no top-level groups the result is an empty array, not null.
				TopteaOrganization[] built = new TopteaOrganization[roots.size()];
				for (int i = 0; i < roots.size(); i++) {
					GroupInfo root = (GroupInfo)roots.get(i);
					built[i] = new TopteaOrganization(root.getId(), root.getName());
					built[i].init(this.userGroupManager);
				}
				organs = built;
				userGroupManager.addTreeModelListener(this);
			}
		}
		else {
			System.err.println("Context not found userGroupManager.");
		}
	}

	/**
	 * Marks the cached organizations stale so they are rebuilt on next access.
	 */
	public void reset() {
		// With the listener detached, later tree events do nothing until init runs again. The flag
		// is read only in getOrganizations, so the rebuild waits for the next caller.
		this.userGroupManager.removeTreeModelListener(this);
		orgchanged = true;

	}



	/**
	 * @see com.ralsarex.toptea.auc.OrganizationDomain#getOrganizations()
	 */
	public synchronized Organization[] getOrganizations() {
		// Two callers that both see the stale flag cannot both rebuild. init locks the same
		// monitor again, which Java allows because monitors are reentrant.
		if (orgchanged) {
			init();
			orgchanged=false;
		}
		return organs;
	}

	/**
	 * @see com.ralsarex.toptea.auc.OrganizationDomain#exist(java.lang.Object)
	 */
	public boolean exist(Object o) {
		// The first matching branch wins. UserInfo, GroupInfo and mapping rows are searched inside
		// each organization. Organizations match by id alone, and a User matches when the manager
		// finds its id. Anything else, null included, gives false.
		if (o instanceof UserInfo || o instanceof GroupInfo || o instanceof UserGroupMappingRow) {
			TopteaOrganization[] organizations = (TopteaOrganization[])this.getOrganizations();
			for (int i = 0; i < organizations.length; i++) {
				if (organizations[i].exist(o))
					return true;
			}
			return false;
		}
		else if (o instanceof TopteaOrganization) {
			TopteaOrganization[] organizations = (TopteaOrganization[])this.getOrganizations();
			TopteaOrganization other = (TopteaOrganization)o;
			for (int i = 0; i < organizations.length; i++) {
				if (organizations[i].getId().equals(other.getId()))
					return true;
			}
			return false;
		}
		else if (o instanceof User) {
			if (this.getUser(((User)o).getId()) != null)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * @return Returns the userGroupManager.
	 */
	public UserGroupManager getUserGroupManager() {
		return userGroupManager;
	}
	/**
	 * @param userGroupManager The userGroupManager to set.
	 */
	public void setUserGroupManager(UserGroupManager userGroupManager) {
		this.userGroupManager = userGroupManager;
	}

	/**
	 * @see com.ralsarex.toptea.auc.OrganizationDomain#getUserList()
	 */
	public List getUserList() {
		return new ArrayList(this.userGroupManager.fetchAllUsers().values());
	}

	/**
	 * @see com.ralsarex.toptea.auc.OrganizationDomain#getUser(java.lang.String)
	 */

	public User getUser(String id) {
		return this.userGroupManager.fetchUserById(id);
	}

	/**
	 * @see com.ralsarex.toptea.auc.OrganizationDomain#login(java.lang.String,
	 *      java.lang.String)
	 */
	public String login(String userId, String passwd) {
		User user = this.userGroupManager.fetchUserById(userId);
		if (user == null)
			return "该用户不存在";
		else {
			// The stored value is compared with the MD5 encoding of the given password, so stored
			// passwords must use that encoding. A null return means success; any other value is a
			// message for the caller.
			if (!user.getPassword().equals(StringUtil.MD5Encode(passwd)))
				return "用户密码不正确";
		}
		return null;
	}

	/**
	 * @see com.ralsarex.toptea.auc.OrganizationDomain#changePassword(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	public String changePassword(String userId, String oldPasswd, String newPasswd) {
		// Null or empty new passwords stop here; every other check and the returned message come
		// from the manager.
		if (newPasswd == null || "".equals(newPasswd))
			return "新密码不能为空";
		return this.userGroupManager.changePassword(userId, oldPasswd, newPasswd);
	}

	/**
	 * @see javax.swing.event.TreeModelListener#treeNodesChanged(javax.swing.event.TreeModelEvent)
	 */
	public void treeNodesChanged(TreeModelEvent e) {
		this.reset();
	}

	/**
	 * @see javax.swing.event.TreeModelListener#treeNodesInserted(javax.swing.event.TreeModelEvent)
	 */
	public void treeNodesInserted(TreeModelEvent e) {
		this.reset();
	}

	/**
	 * @see javax.swing.event.TreeModelListener#treeNodesRemoved(javax.swing.event.TreeModelEvent)
	 */
	public void treeNodesRemoved(TreeModelEvent e) {
		this.reset();
	}

	/**
	 * @see javax.swing.event.TreeModelListener#treeStructureChanged(javax.swing.event.TreeModelEvent)
	 */
	public void treeStructureChanged(TreeModelEvent e) {
		this.reset();
	}

	/**
	 * @see com.ralsarex.toptea.auc.OrganizationDomain#createOrganization(java.lang.String)
	 */
	public Organization createOrganization(String name) {
		GroupInfo group = new GroupInfo();
		group.setName(name);
		// The new group becomes a child of the organization root, so after reset it is among the
		// top-level groups that init turns into organizations. The returned object has not had
		// init called, unlike those in the cache.
		group.setParentId(this.userGroupManager.fetchGroupOrganitionRoot().getId());
		group = this.userGroupManager.createGroupInfo(group);
		this.reset();
		return new TopteaOrganization(group.getId(), group.getName());
	}

	/**
	 * @return Returns the userManager.
	 */

	public UserManager getUserManager() {
		// Fetched from the Context on first use. The cast requires that attribute to be a
		// UserManagerImpl.
		if (userManager == null)
			userManager = (UserManagerImpl)Context.getContext().getAttribute("userManager");
		return userManager;
	}

	/**
	 * @param userManager
	 *            The userManager to set.
	 */

	public void setUserManager(UserManager userManager) {
		this.userManager = (UserManagerImpl)userManager;
	}

}
