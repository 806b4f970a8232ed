package com.ralsarex.toptea.auc.domain.impl;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.domain.GroupInfo;

import java.util.Map;

import javax.swing.event.TreeModelListener;

/**
 * 用户组管理接口
 */
public interface UserGroupManager {
	/**
	 * 通知用户组数据已变更
	 */
	public void fireUserGroupChanged();
	/**
	 * 
	 * @param listener
	 */
	public void addTreeModelListener(TreeModelListener listener);
	/**
	 * 
	 * @param listener
	 */
	public void removeTreeModelListener(TreeModelListener listener);

	/**
	 * 根据组ID查询组
	 * @param groupId
	 * @return GroupInfo
	 */
	public GroupInfo fetchGroupById(String groupId);
	/**
	 * 根据组ID查询该组及子组下用户
	 * @param groupId
	 * @return User[]
	 */
	public User[] fetchUsersExByGroupId(String groupId);
	/**
	 * 根据组ID查询该组下用户
	 * @param groupId
	 * @return User[]
	 */
	public User[] fetchUsersByGroupId(String groupId);
	/**
	 * 根据用户ID查询组
	 * @param userId
	 * @return GroupInfo[]
	 */
	public GroupInfo[] fetchGroupByUserId(String userId);
	/**
	 * 根据组ID列表查询用户
	 * @param groupIds
	 * @return User[]
	 */
	public User[] fetchUsersByGroupIds(String[] groupIds);
	/**
	 * 根据用户ID列表查询用户所在组
	 * @param userIds
	 * @return GroupInfo[]
	 */
	public GroupInfo[] fetchGroupByUserId(String[] userIds);
	/**
	 * 获取整个组织的组
	 * @return GroupInfo
	 */
	public GroupInfo fetchGroupOrganitionRoot();
	/**
	 * 
	 * @param id
	 * @return GroupInfo
	 */
	public GroupInfo fetchGroupRoot(String id);
	/**
	 * 获取所有用户
	 * key为id，value为User对象
	 * @return Map
	 */
	public Map fetchAllUsers();
	/**
	 * 获取所有用户
	 * key为id，value为UserInfoNode对象
	 * @param fetchGroup 设置成true则在UserInfoNode中添加用户所在的组
	 * @return Map
	 */
	public Map fetchAllUserNodes(boolean fetchGroup);
	/**
	 * 获取所有用户组
	 * key为id，value为GroupInfo对象
	 * @return Map
	 */	
	public Map fetchAllGroup();
	/**
	 * 获取所有用户组
	 * key为id，value为GroupInfoNode对象
	 * @param fetchUser 设置成true则在GroupInfoNode中添加该组的用户
	 * @return Map
	 */	
	public Map fetchAllGroupNodes(boolean fetchUser);
	/**
	 * 获取组树
	 * @param fetchUser
	 * @param userMap
	 * @return GroupInfoNode
	 */

	public GroupInfoNode fetchGroupTree(boolean fetchUser, Map userMap);
	/**
	 * 获取指定组下的组树
	 * @param fetchUser
	 * @param userMap
	 * @param groupId
	 * @return GroupInfoNode
	 */
	public GroupInfoNode fetchGroupTree(boolean fetchUser, Map userMap, String groupId);
	
	/**
	 * 持久化GroupInfo对象
	 * @param group
	 * @return GroupInfo
	 */
	public GroupInfo createGroupInfo(GroupInfo group);
	/**
	 * 更新GroupInfo对象
	 * @param group
	 * @return GroupInfo
	 */
	public GroupInfo updateGroupInfo(GroupInfo group);
	/**
	 * 删除指定的GroupInfo对象
	 * @param group
	 */
	public void removeGroup(GroupInfo group);
	/**
	 * 删除指定组关联的用户
	 * @param groupId
	 * @return int
	 */
	public int removeAllGroupUser(String groupId);
	
	/**
	 * 创建一个用户组映射
	 * @param userId
	 * @param groupId
	 */
	public void addMapping(String userId,String groupId);
	/**
	 * 删除一个用户组映射
	 * @param userId
	 * @param groupId
	 */
	public void removeMapping(String userId,String groupId);
	/**
	 * 删除用户的所有组映射关系
	 * @param userId
	 * @return int
	 */
	public int removeAllUserMapping(String userId);
	/**
	 *根据用户ID获取用户
	 */
	public User fetchUserById(String userId);
	
	/**
	 * 持久化User对象
	 * @param user
	 * @return User
	 */
	public User createUser(User user);	
	
	/**
	 * 根据用户ID删除用户
	 * @param userId
	 */
	public void deleteUser(String userId);
	/**
	 * 解除用户的所有映射
	 * @param userId
	 */
	public void removeUserMapping(String userId);
	/**
	 * 持久化用户对象
	 * @param user
	 * @return User
	 */
	public User updateUser(User user);
	/**
	 * 修改密码
	 * @param userId
	 * @param oldPassword
	 * @param newPassword
	 * @return String
	 */
	public String changePassword(String userId, String oldPassword, String newPassword);	
}
