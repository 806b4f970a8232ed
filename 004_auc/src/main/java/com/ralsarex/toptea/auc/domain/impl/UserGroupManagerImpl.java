/*
 * Keeps users, groups and user-to-group mappings in three database tables and builds in-memory
 * trees from them for a Swing tree view. Reads fill four static maps lazily: all groups, all
 * users, all mapping rows, and group nodes with users attached. Every write clears all four
 * through fireUserGroupChanged, which also tells each registered TreeModelListener that the tree
 * structure changed. Tree methods copy the group rows into GroupInfoNode objects, attach users
 * through the mapping rows, and then link each node to its parent. Database errors are thrown
 * again as BaseException, and each connection is closed in a finally block.
 */
package com.ralsarex.toptea.auc.domain.impl;

import com.ralsarex.toptea.auc.AuthorizationInfo;
import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.OrganizationDomain;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.domain.GroupInfo;
import com.ralsarex.toptea.auc.domain.UserInfo;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.util.BeanUtil;
import com.ralsarex.toptea.util.StringUtil;

import java.rmi.server.UID;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserGroupManagerImpl implements UserGroupManager {
	private DataSource source;

	private OrganizationDomain organizationDomain;

	/**
	 * Static, so it is shared by every instance. It holds group nodes with users already attached
	 * and is set as a side effect of mappingUserGroup.
	 */
	private static Map cached_groupnode_user_exist = null;

	/**
	 * Group id to GroupInfo for every row of tf_tt_user_group. It is null until fetchAllGroup
	 * loads it and becomes null again on any change.
	 */
	private static Map cached_all_group = null;

	/**
	 * User id to UserInfo for every row of TF_TT_USERS. fetchUserById, fetchUserByName and
	 * changePassword read it, and it is refilled on the next read after it is cleared.
	 */
	private static Map cached_all_user = null;

	/**
	 * Row id to {userId, groupId, rowId} for each mapping row. It is the same map object that
	 * fetchAllMapping last filled.
	 */
	private static Map cached_all_mapping = null;

	private com.ralsarex.toptea.auc.SecurityManager securityManager;

	public DataSource getSource() {
		return this.source;
	}

	public void setSource(DataSource source) {
		this.source = source;
	}
	public com.ralsarex.toptea.auc.SecurityManager getSecurityManager() {
		return securityManager;
	}

	public void setSecurityManager(com.ralsarex.toptea.auc.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}
	
	public void setOrganizationDomain(OrganizationDomain org) {
		this.organizationDomain = org;
	}

	/**
	 * Looks the domain up lazily under "sysmgrOrganizationDomain". If the lookup throws, the error
	 * is logged and null is returned, and the lookup runs again on the next call.
	 */
	public OrganizationDomain getOrganizationDomain() {
		if (this.organizationDomain == null) {
			try {
				this.organizationDomain = (OrganizationDomain) Context
						.getContext().getAttribute("sysmgrOrganizationDomain");
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return this.organizationDomain;
	}

	/**
	 * Clears all four caches, so the next read goes back to the database. A listener is passed a
	 * null event.
	 */
	public synchronized void fireUserGroupChanged() {
		this.cached_groupnode_user_exist = null;
		this.cached_all_group = null;
		this.cached_all_user = null;
		this.cached_all_mapping = null;
		System.out.println("--treeModelListener.size():"+ treeModelListener.size());
		for (int i = 0; i < treeModelListener.size(); i++) {
			((javax.swing.event.TreeModelListener) this.treeModelListener
					.get(i)).treeStructureChanged(null);
		}
	}

	public synchronized void fireGroupChanged() {
	}

	public synchronized void fireMappingChanged() {
	}

	/**
	 * Returns the node for the given id from a tree that has users attached. The result is null if
	 * no group has that id.
	 */
	public GroupInfo fetchGroupRoot(String id) {
		return this.fetchGroupTree(true, null, id);
	}

	/**
	 * The root is the row whose id equals its own parent_id. If there is none, a root with id 0 is
	 * inserted and the caches are cleared, so later reads include it. Because the method is
	 * synchronized, callers on this instance cannot insert it twice.
	 */
	public synchronized GroupInfo fetchGroupOrganitionRoot() {
		Connection con = null;
		Statement statement = null;
		GroupInfo group = new GroupInfo();
		try {
			con = this.source.getConnection();
			statement = con.createStatement();
			statement.setFetchSize(256);
			String query = "select * from tf_tt_user_group t where id = parent_id";
			ResultSet rs = statement.executeQuery(query);
			if (rs.next()) {
				group.setId(rs.getString("ID"));
				group.setName(rs.getString("NAME"));
				group.setParentId(rs.getString("PARENT_ID"));
			} else {
				statement
						.executeUpdate("insert into tf_tt_user_group(ID,NAME,Parent_Id) values(0,'root',0)");
				group.setId("0");
				group.setName("root");
				group.setParentId("0");
				fireUserGroupChanged();
			}
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(statement, con);
		}
		return group;
	}

	/**
	 * Answers from the group cache when possible. Otherwise it queries one row and returns null if
	 * there is none. When a row is found in the database, all caches are cleared.
	 */
	public GroupInfo fetchGroupById(String id) {
		GroupInfo group = null;
		Map cachedGroups = this.cached_all_group;
		if ((cachedGroups != null)
				&& (cachedGroups.containsKey(id))) {
			return (GroupInfo) cachedGroups.get(id);
		}
		Connection con = null;
		PreparedStatement statement = null;
		try {
			con = this.source.getConnection();
			statement = con
					.prepareStatement("select * from tf_tt_user_group t where id = ?");
			statement.setString(1, id);

			ResultSet rs = statement.executeQuery();
			if (rs.next()) {
				group = new GroupInfo();
				group.setId(rs.getString("ID"));
				group.setName(rs.getString("NAME"));
				group.setParentId(rs.getString("PARENT_ID"));
			}
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(statement, con);
		}
		if (group != null) {
			fireUserGroupChanged();
		}
		return group;
	}

	/**
	 * The first call loads every group and later calls return that same map until a change clears
	 * it. Callers share the map.
	 */
	public synchronized Map fetchAllGroup() {
		if (this.cached_all_group != null) {
			return this.cached_all_group;
		}
		Connection con = null;
		Statement statement = null;
		Map groups = new HashMap();
		GroupInfo group = null;
		try {
			con = this.source.getConnection();
			statement = con.createStatement();
			statement.setFetchSize(256);
			String query = "select * from tf_tt_user_group t order by name";
			ResultSet rs = statement.executeQuery(query);
			while (rs.next()) {
				group = new GroupInfo();
				group.setId(rs.getString("ID"));
				group.setName(rs.getString("NAME"));
				group.setParentId(rs.getString("PARENT_ID"));
				groups.put(group.getId(), group);
			}
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(statement, con);
		}
		this.cached_all_group = groups;
		return groups;
	}

	/**
	 * Gathers the direct users of the group and the users of every descendant group found by
	 * getNodeChildList. A user mapped to several of these groups appears once for each of them.
	 */
	public User[] fetchUsersExByGroupId(String groupid) {
		ArrayList users = new ArrayList();
		Map allgroup = new HashMap();
		GroupInfoNode node = this.fetchGroupTree(true, allgroup, groupid);
		if (node == null) {
			return new UserInfoNode[0];
		}
		List subGroups = getNodeChildList(node.getChildList());
		users.addAll(node.getUserList());
		for (Iterator it = subGroups.iterator(); it.hasNext();) {
			node = (GroupInfoNode) it.next();
			users.addAll(node.getUserList());
		}
		UserInfoNode[] ru = new UserInfoNode[users.size()];
		users.toArray(ru);
		return ru;
	}

	/**
	 * Only users mapped directly to this group are returned, not users of its subgroups. An
	 * unknown id gives an empty array.
	 */
	public User[] fetchUsersByGroupId(String groupid) {
		GroupInfoNode node = this.fetchGroupTree(true, null, groupid);
		if (node == null) {
			return new UserInfoNode[0];
		}
		UserInfoNode[] users = new UserInfoNode[node.getUserList().size()];
		node.getUserList().toArray(users);
		return users;
	}

	/**
	 * Collects the given group nodes and all of their descendants.
	 */
	private List getNodeChildList(List parent) {
		// Walks depth first, with each node added before its own descendants. For A with children
		// B and C, where B has child D, the result is A, B, D, C.
		ArrayList ls = new ArrayList();
		GroupInfoNode node = null;
		for (Iterator it = parent.iterator(); it.hasNext();) {
			node = (GroupInfoNode) it.next();
			List chile = node.getChildList();
			ls.add(node);
			ls.addAll(this.getNodeChildList(chile));
		}
		return ls;
	}

	/**
	 * 
	 * @param groupIds
	 * @return UserInfoNode[]
	 */
	public synchronized User[] fetchUsersByGroupIds(String[] groupIds) {
		Connection con = null;
		PreparedStatement statement = null;
		String sql = "select t.* from tf_tt_users t , tf_tt_user_group_mapping m where t.id= m.user_id and ( m.group_id = ? ";
		for (int i = 1; i < groupIds.length; i++) {
			sql += "or m.group_id=? ";
		}
		sql += ")";
		UserInfo user = null;
		ArrayList al = new ArrayList();
		try {
			con = this.source.getConnection();
			statement = con.prepareStatement(sql);
			for (int i = 0; i < groupIds.length; i++) {
				statement.setString(i + 1, groupIds[i]);
			}
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				user = new UserInfo();
				user.setId(rs.getString("ID"));
				user.setName(rs.getString("NAME"));
				user.setPassword(rs.getString("PASSWORD"));
				user.setMobile(rs.getString("MOBILE"));
				user.setMail(rs.getString("MAIL"));

				user.setOrganizationDomain(this.getOrganizationDomain());
				al.add(new UserInfoNode(user));
			}
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(statement, con);
		}
		UserInfoNode[] ru = new UserInfoNode[al.size()];
		al.toArray(ru);
		return ru;
	}

	/**
	 * Uses the same OR pattern as fetchUsersByGroupIds and needs at least one id. A group shared
	 * by several of the given users is returned once for each mapping row.
	 */
	public GroupInfo[] fetchGroupByUserId(String[] userIds) {
		Connection con = null;
		PreparedStatement statement = null;
		String sql = "select t.* from tf_tt_user_group t , tf_tt_user_group_mapping m ";
		sql += "where t.id= m.group_id and (m.user_id=? ";
		for (int i = 1; i < userIds.length; i++) {
			sql += "or m.user_id=? ";
		}
		sql += ")";
		GroupInfo group = null;
		ArrayList al = new ArrayList();
		try {
			con = this.source.getConnection();
			statement = con.prepareStatement(sql);
			for (int i = 0; i < userIds.length; i++) {
				statement.setString(i + 1, userIds[i]);
			}
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				group = new GroupInfo();
				group.setId(rs.getString("ID"));
				group.setName(rs.getString("NAME"));
				group.setParentId(rs.getString("PARENT_ID"));
				al.add(group);
			}
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(statement, con);
		}
		GroupInfo[] ru = new GroupInfo[al.size()];
		al.toArray(ru);
		return ru;
	}

	public GroupInfo[] fetchGroupByUserId(String userId) {
		return this.fetchGroupByUserId(new String[] { userId });
	}

	/**
	 * The user's EFFECTIVE_DATE is read here and stored on each UserInfo. changePassword and
	 * updateSbsDate depend on these cached objects.
	 */
	public synchronized Map fetchAllUsers() {
		if (this.cached_all_user != null) {
			return this.cached_all_user;
		}
		Map userMap = new HashMap();
		Connection con = null;
		Statement statement = null;
		UserInfo user = null;
		try {
			con = this.source.getConnection();
			statement = con.createStatement();
			statement.setFetchSize(256);
			String query = "select * from TF_TT_USERS order by name";
			ResultSet rs = statement.executeQuery(query);
			while (rs.next()) {
				user = new UserInfo();
				user.setId(rs.getString("ID"));
				user.setName(rs.getString("NAME"));
				user.setPassword(rs.getString("PASSWORD"));
				user.setMobile(rs.getString("MOBILE"));
				user.setMail(rs.getString("MAIL"));
				user.setOrganizationDomain(this.getOrganizationDomain());
				user.setEffectiveDate(rs.getDate("EFFECTIVE_DATE"));
				userMap.put(user.getId(), user);
			}
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(statement, con);
		}
		this.cached_all_user = userMap;
		return userMap;
	}

	/**
	 * Wraps each cached user in a new node. When groupExist is true, it builds fresh group nodes
	 * without users and links both sides through mappingUserGroup, which also stores those group
	 * nodes as the user-linked cache.
	 */
	public Map fetchAllUserNodes(boolean groupExist) {
		HashMap userMap = new HashMap();
		UserInfoNode uNode = null;
		String key = null;
		Map all = this.fetchAllUsers();
		for (Iterator it = all.keySet().iterator(); it.hasNext();) {
			key = (String) it.next();
			uNode = new UserInfoNode((UserInfo) all.get(key));
			userMap.put(key, uNode);
		}
		if (groupExist) {
			Map group = this.fetchAllGroupNodes(false);
			mappingUserGroup(userMap, group);
		}
		return userMap;
	}

	/**
	 * Only the request with users attached uses a cache. With userExist false, new group nodes are
	 * built on every call from the cached group rows. The cached map holds the same node objects
	 * each time, so callers that change them affect later callers.
	 */
	public Map fetchAllGroupNodes(boolean userExist) {
		if (userExist && (this.cached_groupnode_user_exist != null)) {
			return this.cached_groupnode_user_exist;
		}
		HashMap nodes = new HashMap();
		GroupInfoNode uNode = null;
		String key = null;
		Map all = this.fetchAllGroup();
		Iterator it = all.keySet().iterator();
		while (it.hasNext()) {
			key = (String) it.next();
			uNode = new GroupInfoNode((GroupInfo) all.get(key));
			nodes.put(key, uNode);
		}
		if (userExist) {
			Map users = this.fetchAllUserNodes(false);
			mappingUserGroup(users, nodes);
		}
		return nodes;
	}

	/**
	 * Copies the cached rows into hm and returns false. Otherwise it reloads hm from the table,
	 * makes hm itself the cache and returns true. Rows are keyed by the database's ROWID
	 * pseudo-column because the mapping table is read without an id column of its own, and rows
	 * with an empty group id are left out.
	 */
	private synchronized boolean fetchAllMapping(Map hm) {
		if (this.cached_all_mapping != null) {
			hm.clear();
			hm.putAll(this.cached_all_mapping);
			return false;
		}
		hm.clear();
		Connection cnn = null;
		Statement ps = null;
		try {
			cnn = this.source.getConnection();
			ps = cnn.createStatement();
			ResultSet rs = ps
					.executeQuery("select t.* ,t.rowid from tf_tt_user_group_mapping t order by t.user_id");
			while (rs.next()) {
				String userId = rs.getString("USER_ID");
				String groupid = rs.getString("GROUP_ID");
				String rowid = rs.getString("ROWID");
				if (!"".equals(groupid)) {
					hm.put(rowid, new String[] { userId, groupid, rowid });
				}
			}
			this.cached_all_mapping = hm;
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, cnn);
		}
		return true;
	}

	/**
	 * 将用户表的NODE与工作中的NODE映射起来
	 * 
	 * @param userMap
	 *            Map
	 * @param groupMap
	 *            Map
	 * @return boolean
	 */
	private boolean mappingUserGroup(Map userMap, Map groupMap) {
		Map mapping = new HashMap();
		this.fetchAllMapping(mapping);
		for (Iterator it = mapping.keySet().iterator(); it.hasNext();) {
			String rowid = (String) it.next();
			String[] mv = (String[]) mapping.get(rowid);
			String userid = mv[0];
			String groupid = mv[1];
			if (!userMap.containsKey(userid) || !groupMap.containsKey(groupid)) {
				System.err.println("mapping not found => userid:" + userid
						+ " groupid:" + groupid);
				continue;
			}
			UserInfoNode user = (UserInfoNode) userMap.get(userid);
			GroupInfoNode group = (GroupInfoNode) groupMap.get(groupid);
			group.addGroupMappingRow(rowid, new UserGroupMappingRow(rowid,
					user, group));
			user.addGroup(group);
		}
		this.cached_groupnode_user_exist = new HashMap(groupMap);
		return true;
	}

	/**
	 * Resolves the root first, which creates it if it is missing, and then builds the tree from
	 * it.
	 */
	public GroupInfoNode fetchGroupTree(boolean userExist, Map allgroup) {
		GroupInfo root = this.fetchGroupOrganitionRoot();
		return this.fetchGroupTree(userExist, allgroup, root.getId());
	}

	/**
	 * @param userExist
	 * @param allgroup
	 * @param root_id
	 * @return GroupInfoNode;
	 */
	public synchronized GroupInfoNode fetchGroupTree(boolean userExist,
			Map allgroup, String root_id) {
		Map allnode = this.fetchAllGroupNodes(userExist);
		GroupInfoNode node = null;
		GroupInfoNode pnode = null;
		for (Iterator it = allnode.values().iterator(); it.hasNext();) {
			node = (GroupInfoNode) it.next();
			pnode = (GroupInfoNode) allnode.get(node.getParentId());
			if (pnode != null) {
				node.setParentInfo(pnode);
			} else {
				System.err.println("--node:" + node + " parentid:"
						+ node.getParentId());
			}
		}
		pnode = (GroupInfoNode) allnode.get(root_id);
		if (allgroup != null) {
			allgroup.clear();
			allgroup.putAll(allnode);
		}
		return pnode;
	}

	private String getUUIDStr() {
		String idStr = null;
		do {
			UID uid = new UID();
			// Draws new values until no group has the resulting id, so a returned id is not
			// already in use at the time of the check.
			int id = Math.abs(Integer.MAX_VALUE + uid.hashCode());
			idStr = new String(id + "");
		} while (this.fetchGroupById(idStr) != null);
		return idStr;
	}

	public GroupInfo createGroupInfo(GroupInfo group) {
		return this.saveGroupToDB(group);
	}

	public GroupInfo updateGroupInfo(GroupInfo group) {
		return this.saveGroupToDB(group);
	}

	/**
	 * 保存工作组 如果没有提供ID,则自动创建ID 如果没有提供ParentID, 则把父设置为root
	 * 
	 * @param group
	 *            GroupInfo
	 * @return GroupInfo
	 */
	protected GroupInfo saveGroupToDB(GroupInfo group) {
		if ((group.getName() == null) || ("".equals(group.getName()))) {
			throw new IllegalArgumentException("组名为空");
		}
		if (group.getId() == null) {
			group.setId(this.getUUIDStr());
		}
		if ((group.getParentId() == null) || "".equals(group.getParentId())) {
			group.setParentId(this.fetchGroupOrganitionRoot().getId());
		}
		if (group.getId().equals(group.getParentId())
				&& !group.getId().equals(
						this.fetchGroupOrganitionRoot().getId())) {
			throw new IllegalArgumentException("除根节点以外,不允许设置自己为自己的父节点");
		}
		String sql = null;
		// The choice between insert and update depends on whether a row with this id exists, so a
		// caller-supplied id that does not exist yet is inserted.
		if (this.fetchGroupById(group.getId()) == null) {
			sql = "insert into tf_tt_user_group(NAME,parent_Id,id) values(?,?,?)";
		} else {
			sql = "update tf_tt_user_group set NAME = ? ,parent_Id = ?  where id = ? ";
		}
		Connection cnn = null;
		PreparedStatement stmt = null;
		try {
			cnn = source.getConnection();
			stmt = cnn.prepareStatement(sql);
			stmt.setString(1, group.getName());
			stmt.setString(2, group.getParentId());
			stmt.setString(3, group.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, cnn);
		}
		this.fireUserGroupChanged();
		return group;
	}

	public void removeGroup(GroupInfo group) {
		String sql = "delete from  tf_tt_user_group where id = ? ";
		// Uses the tree with users attached, so the check below sees both subgroups and directly
		// mapped users. Only an empty leaf group can be deleted.
		GroupInfoNode node = this.fetchGroupTree(true, null, group.getId());
		if (node == null) {
			throw new BaseException("工作组不存在:" + group.getId());
		}
		if (node.getChildList().size() > 0) {
			throw new BaseException("不能删除非空工作组:" + node.getName()
					+ node.getChildList().toString());
		}
		if (node.getUserList().size() > 0) {
			throw new BaseException("不能删除非空工作组:" + node.getName()
					+ node.getUserList().toString());
		}
		Connection cnn = null;
		PreparedStatement stmt = null;
		try {
			cnn = source.getConnection();
			stmt = cnn.prepareStatement(sql);
			stmt.setString(1, group.getId());
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, cnn);
		}
		this.fireUserGroupChanged();
	}

	/**
	 * 所有组的人员取消关联 组不会被删除
	 * 
	 * @param group_id
	 *            String
	 */
	public int removeAllGroupUser(String group_id) {
		User[] us = this.fetchUsersByGroupId(group_id);
		for (int i = 0; i < us.length; i++) {
			this.removeMapping(us[i].getId(), group_id);
		}
		this.fireUserGroupChanged();
		return us.length;
	}

	/**
	 * 取消所有的用户组关联
	 * 
	 * @param user_id
	 *            String
	 */
	public int removeAllUserMapping(String user_id) {
		GroupInfo[] us = this.fetchGroupByUserId(user_id);
		for (int i = 0; i < us.length; i++) {
			this.removeMapping(user_id, us[i].getId());
		}
		this.fireUserGroupChanged();
		return us.length;
	}

	/**
	 * 建立关联 如重复则抛弃 否则创建新关联
	 * 
	 * @param user_id
	 *            String
	 * @param group_id
	 *            String
	 */
	public void addMapping(String user_id, String group_id) {
		String sql1 = "delete from tf_tt_user_group_mapping where user_id = ? and group_id = ? ";
		String sql2 = "insert into tf_tt_user_group_mapping(user_id,group_id) values(?,?)";
		Connection cnn = null;
		PreparedStatement stmt = null;
		try {
			cnn = source.getConnection();
			stmt = cnn.prepareStatement(sql1);
			stmt.setString(1, user_id);
			stmt.setString(2, group_id);
			stmt.executeUpdate();
			// The first statement is closed here because the variable is reused. The finally block
			// closes only the second statement.
			stmt.close();
			stmt = cnn.prepareStatement(sql2);
			stmt.setString(1, user_id);
			stmt.setString(2, group_id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, cnn);
		}
		this.fireUserGroupChanged();
	}
	/**
	 * 取消用户组关联
	 * @param user_id String
	 * @param group_id String
	 */
	public void removeMapping(String user_id, String group_id) {
		String sql = "delete from  tf_tt_user_group_mapping where user_id = ? and group_id= ? ";
		Connection cnn = null;
		PreparedStatement stmt = null;
		try {
			cnn = source.getConnection();
			stmt = cnn.prepareStatement(sql);
			stmt.setString(1, user_id);
			stmt.setString(2, group_id);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(stmt, cnn);
		}
		this.fireUserGroupChanged();
	}

	/**
	 * The id and name checks run only when the value is non-null. A user that passes them is
	 * written through updateUser, which inserts a row because no user has that id.
	 */
	public User createUser(User user) {
		if ((user.getId() != null) && (this.fetchUserById(user.getId()) != null)) {
			throw new BaseException("用户ID已经存在:" + user.getId());
		}
		if ((user.getName() != null)
				&& (this.fetchUserByName(user.getName()) != null)) {
			throw new BaseException("用户Name已经存在:" + user.getName());
		}
		return this.updateUser(user);
	}

	/**
	 * 删除用户所有关联
	 * @param userId String
	 */
	public void removeUserMapping(String userId) {
		if (userId == null) {
			return;
		}
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = this.source.getConnection();
			ps = con
					.prepareStatement("delete from tf_tt_user_group_mapping where user_id=?");
			ps.setString(1, userId);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
		this.fireUserGroupChanged();
	}

	/**
	 * The steps run in order: mappings, then every authorization for the user through
	 * securityManager, then the user row, then a business-log entry. securityManager must be set,
	 * and any failure is printed and thrown again as BaseException.
	 */
	public void deleteUser(String userId) {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			System.out.println("--deleteUser:" + userId);
			this.removeUserMapping(userId);
			Collection cl = securityManager.listAuthorizations(userId);
			Iterator it = cl.iterator();
			while(it.hasNext()){
				AuthorizationInfo au =(AuthorizationInfo)it.next();
				securityManager.unauthorize(au.getId());
			}
			con = this.source.getConnection();
			ps = con.prepareStatement("delete from TF_TT_USERS where ID=?");
			ps.setString(1, userId);
			ps.executeUpdate();
			BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");
			logManager.log("auc",userId,"删除用户:"+userId);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, con);
		}
	}
	
	/**
	 * NAME, PASSWORD, MOBILE and MAIL are bound in the same positions for both statements, with ID
	 * last in each, so one set of bindings fits update and insert. The password is written as
	 * given.
	 */
	public User updateUser(User user) {
		String sql = null;
		if (this.fetchUserById(user.getId()) != null) {
			sql = "update TF_TT_USERS set NAME=?,PASSWORD=?,MOBILE=?,MAIL=? WHERE ID=?";
		} else {
			sql = "insert into TF_TT_USERS(NAME,PASSWORD,MOBILE,MAIL,ID) values(?,?,?,?,?)";
		}
		Connection cnn = null;
		PreparedStatement ps = null;
		try {
			cnn = source.getConnection();
			ps = cnn.prepareStatement(sql);
			ps.setString(1, user.getName());
			ps.setString(2, user.getPassword());
			ps.setString(3, user.getMobile());
			ps.setString(4, user.getMail());
			ps.setString(5, user.getId());
			ps.executeUpdate();

		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, cnn);
		}
		this.fireUserGroupChanged();
		return user;
	}

	public User fetchUserById(String id) {
		Map map = this.fetchAllUsers();
		if (map.containsKey(id)) {
			return (User) map.get(id);
		}
		return null;
	}

	/**
	 * Scans the cached users one by one and returns the first with an equal name. The name must be
	 * non-null.
	 */
	public User fetchUserByName(String name) {
		Map map = this.fetchAllUsers();
		UserInfo user = null;
		for (Iterator it = map.values().iterator(); it.hasNext();) {
			user = (UserInfo) it.next();
			if (name.equals(user.getName())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Returns an error message, or null on success. The stored password is compared with the MD5
	 * of oldPasswd, and the MD5 of newPasswd is set on the cached object. updateUser clears the
	 * caches, so updateSbsDate reloads the users and sets the date on the fresh object.
	 */
	public String changePassword(String userId, String oldPasswd,
			String newPasswd) {
		Map map = this.fetchAllUsers();
		if (map.containsKey(userId) == false) {
			return "用户不存在";
		}
		UserInfo user = (UserInfo) map.get(userId);
		if (!user.getPassword().equals(StringUtil.MD5Encode(oldPasswd))) {
			return "原密码不正确";
		}
		user.setPassword(StringUtil.MD5Encode(newPasswd));
		this.updateUser(user);
		this.updateSbsDate(user);
		return null;
	}

	/**
	 * Listeners are called by fireUserGroupChanged. The add and remove methods keep the list free
	 * of duplicates.
	 */
	ArrayList treeModelListener = new ArrayList();

	public synchronized void addTreeModelListener(javax.swing.event.TreeModelListener l) {
		if (!this.treeModelListener.contains(l)) {
			this.treeModelListener.add(l);
		}
	}

	public synchronized void removeTreeModelListener(javax.swing.event.TreeModelListener l) {
		if (this.treeModelListener.contains(l)) {
			this.treeModelListener.remove(l);
		}
	}
	/**
	 * Runs only for a user that already exists. It sets EFFECTIVE_DATE from the database clock and
	 * copies the current local time into the cached user, so later reads match the database
	 * without clearing the cache.
	 */
	private void updateSbsDate(User user) {
		String sql = null;
		if (this.fetchUserById(user.getId()) != null) {
			sql = "update TF_TT_USERS set Effective_DATE=sysdate WHERE ID=?";
		}else{
			return;
		}
		Connection cnn = null;
		PreparedStatement ps = null;
		try {
			cnn = source.getConnection();
			ps = cnn.prepareStatement(sql);
			ps.setString(1, user.getId());
			ps.executeUpdate();

			this.fetchUserById(user.getId()).setEffectiveDate(new Date());
		} catch (SQLException e) {
			throw new BaseException(e);
		} finally {
			BeanUtil.closeResource(ps, cnn);
		}

	}
	private static Log logger = LogFactory.getLog(UserGroupManagerImpl.class);
}
