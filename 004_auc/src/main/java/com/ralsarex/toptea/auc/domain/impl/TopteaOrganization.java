/*
 * Serves one organization's users and groups. init loads the group tree from a UserGroupManager
 * and flattens it into cached lists of groups, users and mapping rows, and exist, getParent and
 * getUserList answer from those lists. Tree navigation goes through a GroupTreeModel over the
 * loaded root, with the organization object itself standing for that root. Each write logs through
 * the Context's businessLogger attribute and then delegates to the manager without touching the
 * caches. The caches change only when init runs again, which each tree-event callback triggers.
 */
package com.ralsarex.toptea.auc.domain.impl;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.auc.Group;
import com.ralsarex.toptea.auc.Organization;
import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.domain.GroupInfo;
import com.ralsarex.toptea.auc.domain.UserInfo;
import com.ralsarex.toptea.context.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

public class TopteaOrganization implements Organization,TreeModelListener{
	private com.ralsarex.toptea.auc.domain.impl.UserGroupManager userGroupManager = null;

	private String id;
	private String name;

	private com.ralsarex.toptea.auc.domain.impl.GroupTreeModel groupTreeModel = null;
	/**
	 * Flat caches filled by init; groups and users are deduplicated by equals, and mapping rows
	 * are not.
	 */
	private List userList = new ArrayList();
	private List groupList = new ArrayList();
	private List mapingList = new ArrayList();

	public TopteaOrganization(String id,String name){
		this.id = id;
		this.name = name;
	}

	public boolean equals(Object obj){
		if(obj instanceof TopteaOrganization) {
			TopteaOrganization o = (TopteaOrganization)obj;
			return o.getId().equals(getId());
		}
		return false;
	}

	public String toString(){
		return name;
	}

	/**
	 * Synchronized on this, so two rebuilds of the same organization cannot run at once. With a
	 * null manager only the field is set, and the old caches and model stay. The lists are cleared
	 * before the walk so that a repeated init does not pile up entries.
	 */
	public void init(com.ralsarex.toptea.auc.domain.impl.UserGroupManager userGroupManager){
		synchronized(this){
			com.ralsarex.toptea.auc.domain.impl.GroupInfoNode myroot = null;
			System.out.println("--Organization init:"+name);
			this.setUserGroupManager(userGroupManager);
			if(userGroupManager!=null) {
				myroot = this.userGroupManager.fetchGroupTree(true,null,this.id);
				userList.clear();
				groupList.clear();
				mapingList.clear();
				initUserGroupList(myroot);
				groupTreeModel = new com.ralsarex.toptea.auc.domain.impl.GroupTreeModel(myroot);
			}
		}

	}
	/**
	 * Walks the tree depth-first, parent before children, so groups and rows enter the caches in
	 * that order. For example, root R with rows for u1 and u2, plus child A with a row for u1,
	 * gives groups [R, A], three rows and users [u1, u2].
	 */
	private void initUserGroupList(com.ralsarex.toptea.auc.domain.impl.GroupInfoNode mynode){
		if(!groupList.contains(mynode)){
			groupList.add(mynode);
		}
		List ml = mynode.getMappingList();
		mapingList.addAll(ml);
		{
			java.util.Iterator itm = ml.iterator();
			for(;itm.hasNext();){
				com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow row =  (com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow)itm.next();
				if(!userList.contains(row.getUser())){
					userList.add(row.getUser());
				}
			}
		}
		List al = mynode.getChildList();

		java.util.Iterator it = al.iterator();
		for(;it.hasNext();) {
			com.ralsarex.toptea.auc.domain.impl.GroupInfoNode n = (com.ralsarex.toptea.auc.domain.impl.GroupInfoNode)it.next();
			initUserGroupList(n);
		}
	}

	/**
	 * Sorts the shared cache in place in the users' natural order, then copies it. Every cached
	 * user must be a UserInfoNode, or toArray throws ArrayStoreException.
	 */
	public User[] getUserList(){
		Collections.sort(userList);
		com.ralsarex.toptea.auc.domain.impl.UserInfoNode[] a = new com.ralsarex.toptea.auc.domain.impl.UserInfoNode[userList.size()];
		userList.toArray(a);
		return a;
	}

	/**
	 * from is inclusive and to is exclusive. to is cut down to the list size. Example: 5 users,
	 * from 2, to 10 gives users 2 to 4. from is cut down to the clipped to, so from 7 with 5 users
	 * gives none.
	 */
	public User[] getUserList(int from,int to){
		// The checks run before clipping, so from 7 with to 3 throws even when there are 5 users.
		if(from<0 || from>to) throw new IllegalArgumentException("参数错误");
		if(to>userList.size()) to = userList.size();
		if(from>to) from = to;
		Collections.sort(userList);
		// subList is a view of the cache, so it is copied into a new array before it is returned.
		List users = userList.subList(from,to);
		com.ralsarex.toptea.auc.domain.impl.UserInfoNode[] a = new com.ralsarex.toptea.auc.domain.impl.UserInfoNode[users.size()];
		users.toArray(a);
		return a;
	}

	public Group[] getGroupList(){
		GroupInfo[] a = new GroupInfo[groupList.size()];
		groupList.toArray(a);
		return a;
	}

	public com.ralsarex.toptea.auc.domain.impl.UserGroupManager getUserGroupManager() {
		return userGroupManager;
	}

	public void setUserGroupManager(com.ralsarex.toptea.auc.domain.impl.UserGroupManager userGroupManager) {
		this.userGroupManager = userGroupManager;
	}

	public com.ralsarex.toptea.auc.domain.impl.GroupTreeModel getGroupTreeModel() {
		return groupTreeModel;
	}

	public void setGroupTreeModel(com.ralsarex.toptea.auc.domain.impl.GroupTreeModel groupTreeModel) {
		this.groupTreeModel = groupTreeModel;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * UserInfo is tested before GroupInfo. Another organization counts as existing when its id
	 * matches. Unknown types are printed to stderr and give false, and o must not be null.
	 */
	public boolean exist(Object o){
		if(o instanceof UserInfo) {
			return userList.contains(o);
		}else if(o instanceof GroupInfo) {
			return groupList.contains(o);
		}else if(o instanceof com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow) {
			return mapingList.contains(o);
		}else if(o instanceof TopteaOrganization) {
			return ((TopteaOrganization)o).getId().equals(getId());
		}
		System.err.println("exist instance not found type:"+o.getClass().getName()+" :"+o.toString());
		return false;
	}

	/**
	 * For a user, this returns the group of the first cached row with that user id, so a user in
	 * several groups gets the one met first in the depth-first walk. A group with the
	 * organization's own id returns itself, any other cached group returns its parent node, and a
	 * mapping row returns its group. Anything unmatched is printed to stderr and gives null.
	 */
	public Group getParent(Object o){
		if(!exist(o)) return null;
		if(o instanceof UserInfo) {
			UserInfo u = (UserInfo)o;
			Iterator it = mapingList.iterator();
			com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow m;
			for(;it.hasNext();) {
				m = (com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow)it.next();
				if(m.getUser().getId().equals(u.getId())) {
					return m.getGroup();
				}
			}
		}else if(o instanceof GroupInfo) {
			GroupInfo u = (GroupInfo)o;
			if(getId().equals(u.getId())) {
				return u;
			}
			Iterator it = groupList.iterator();
			com.ralsarex.toptea.auc.domain.impl.GroupInfoNode m;
			for(;it.hasNext();) {
				m = (com.ralsarex.toptea.auc.domain.impl.GroupInfoNode)it.next();
				if(m.getId().equals(u.getId())) {
					return m.getParentInfo();
				}
			}
		}else if(o instanceof com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow) {
			com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow u = (com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow)o;
			return u.getGroup();
		}
		System.err.println("instance of getParent not found type:"+o.getClass().getName()+" :"+o.toString());
		return null;
	}

	public void addUser(Group group,User user){
		// The log entry is written before the manager call, so it is recorded even if the mapping
		// change then fails.
		BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");
		logManager.log("auc",user.getId(),"添加组用户:"+group.getName()+"--"+user.getName());
		userGroupManager.addMapping(user.getId(),group.getId());
	}

	public void removeUser(Group group,User user){
		BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");
		logManager.log("auc",user.getId(),"移除组用户:"+group.getName()+"--"+user.getName());
		userGroupManager.removeMapping(user.getId(),group.getId());
	}

	public void createUser(User user){
		BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");
		logManager.log("auc",user.getId(),"创建用户:"+user.getName());
		userGroupManager.createUser(user);
	}

	/**
	 * Compares the stored user with the new one and adds one clause for each changed field. If
	 * nothing changed, no entry is written; an unknown id logs a creation instead. The manager
	 * update runs in every case.
	 */
	public void updateUser(User user){
		BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");
		User tmp_user = new UserInfo();
		tmp_user = userGroupManager.fetchUserById(user.getId());
		String log_string = new String("更新用户信息:");
		if (tmp_user==null){
			logManager.log("auc", user.getId(), "新建用户:"+user.getId());
		}
		else{
			if (!tmp_user.getName().equals(user.getName())) log_string += "更新用户名称:" + user.getId() + "原名称:"+ tmp_user.getName() + ",更新后名称:" + user.getName()+";";
			if (!tmp_user.getPassword().equals(user.getPassword())) log_string += "重设用户初始密码:" + user.getId()+";";
			// A stored null mobile counts as empty, so a new empty value is not logged as a
			// change; the new value itself must not be null.
			if (!user.getMobile().equals((tmp_user.getMobile()==null)?"":tmp_user.getMobile())) log_string += "更新用户手机:" + user.getId() + "原手机:" + tmp_user.getMobile()+ ",更新后手机:" + user.getMobile()+";";
			if (!user.getMail().equals((tmp_user.getMail()==null)?"":tmp_user.getMail())) log_string += "更新用户邮件地址:" + user.getId() + "原邮件地址:" + tmp_user.getMail()+ ",更新后邮件地址:" + user.getMail()+";";
			if (!log_string.equals("更新用户信息:")) logManager.log("auc", user.getId(), log_string);
		}
		userGroupManager.updateUser(user);
	}

	public void deleteUser(String id){
		BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");
		logManager.log("auc",id,"删除用户:"+id);
		userGroupManager.deleteUser(id);
	}

	public User[] getGroupUser(String groupId){
		User[] users = userGroupManager.fetchUsersByGroupId(groupId);
		// Sorted in the users' natural order; a null result from the manager is passed through.
		if(users!=null) Arrays.sort(users);
		return users;
	}

	/**
	 * Same range rule as getUserList(int,int). Example: 5 users, from 1, to 3 gives 2 users, and
	 * from 4 with 3 users gives none.
	 */
	public User[] getGroupUser(String groupId,int from,int to){
		User[] users = this.getGroupUser(groupId);
		// The range checks apply only when users were found, so a null result returns null even
		// for an invalid range.
		if(users!=null){
			if(from<0 || from>to) throw new IllegalArgumentException("参数错误");
			if(to>users.length) to = users.length;
			if(from>to) from = to;
			User[] returnValue = new User[to-from];
			System.arraycopy(users,from,returnValue,0,to-from);
			return returnValue;
		}
		return null;
	}

	public Group getGroup(String groupId){
		return userGroupManager.fetchGroupById(groupId);
	}

	public Group[] getGroupByUserId(String userId){
		return userGroupManager.fetchGroupByUserId(userId);
	}

	public Group create(Group parentGroup,String groupname){
		// The new group carries only its name and parent id; the log entry is keyed by the
		// parent's id.
		GroupInfo ug = new GroupInfo();
		ug.setName(groupname);
		ug.setParentId(parentGroup.getId());
		BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");
		logManager.log("auc",parentGroup.getId(),"在"+parentGroup.getName()+"下创建组["+groupname+"]");
		return userGroupManager.createGroupInfo(ug);
	}

	public void deleteGroup(String gid) {
		// The group and its parent are looked up to word the log entry. A missing group is still
		// logged, with 失败 in place of its name, and nothing is removed.
		GroupInfo ug= userGroupManager.fetchGroupById(gid);
		GroupInfo par= (ug==null) ? null : userGroupManager.fetchGroupById(ug.getParentId());
		BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");	
		String info=(ug==null) ? "失败" : ug.getName();
		logManager.log("auc",gid,"从组["+((par==null) ? "" : par.getName())+"]下删除组:"+info);
		if(ug!=null) userGroupManager.removeGroup(ug);
	}

	public void updateGroupName(String gid,String groupName) {
		GroupInfo ug= userGroupManager.fetchGroupById(gid);
		BusinessLogger logManager = (BusinessLogger)Context.getContext().getAttribute("businessLogger");
		// The entry is logged before the null check, so an unknown id still leaves one. The
		// fetched object is then renamed and saved back.
		logManager.log("auc",gid,"组改名:"+(ug == null ? "失败" : ug.getName()+"--"+groupName));
		if(ug == null) return;
		ug.setName(groupName);
		userGroupManager.updateGroupInfo(ug);
	}

	/**
	 * Requires an earlier init with a non-null manager, because groupTreeModel is null until then.
	 */
	public Object getRoot(){
		return groupTreeModel.getRoot();
	}

	/**
	 * Passing the organization stands for the loaded root, so its children are the root's
	 * children; any other node goes straight to the model.
	 */
	public int getChildCount(Object parent){
		if(parent instanceof TopteaOrganization){
				return groupTreeModel.getChildCount(groupTreeModel.getRoot());
		}else{
			return groupTreeModel.getChildCount(parent);
		}
	}

	public boolean isLeaf(Object node){
		if(node instanceof TopteaOrganization){
			return false;
		}else{
			return groupTreeModel.isLeaf(node);
		}
	}

	public Object getChild(Object parent,int index){
		if(parent instanceof TopteaOrganization){
			return groupTreeModel.getChild(groupTreeModel.getRoot(),index);
		}else{
			return groupTreeModel.getChild(parent,index);
		}
	}

	public int getIndexOfChild(Object parent,Object child){
		if(parent instanceof TopteaOrganization){
			return groupTreeModel.getIndexOfChild(groupTreeModel.getRoot(),child);
		}else{
			return groupTreeModel.getIndexOfChild(parent,child);
		}
	}

	//不知道什么时候调用
	public void valueForPathChanged(TreePath path, Object newValue) {

	}

	/**
	 * Registering a listener is accepted and ignored.
	 */
	public void addTreeModelListener(TreeModelListener l) {
	}

	public void removeTreeModelListener(TreeModelListener l) {
	}

	public void treeNodesChanged(TreeModelEvent e) {
		this.treeStructureChanged(e);
	}

	public void treeNodesInserted(TreeModelEvent e) {
		this.treeStructureChanged(e);
	}

	public void treeNodesRemoved(TreeModelEvent e) {
		this.treeStructureChanged(e);
	}

	/**
	 * Every tree event ends here. The organization removes itself from the manager's listeners,
	 * drops the model and reloads everything through init.
	 */
	public void treeStructureChanged(TreeModelEvent e) {
		userGroupManager.removeTreeModelListener(this);
		groupTreeModel = null;
		this.init(userGroupManager);
	}


}
