package com.ralsarex.toptea.auc.domain.impl;

/**
 * 用户-组关联信息类
 */
public class UserGroupMappingRow {
	private String identity = null;

	private UserInfoNode user = null;

	private GroupInfoNode group = null;

	/**
	 * @param id
	 * @param user
	 * @param group
	 */
	public UserGroupMappingRow(String id,  UserInfoNode user,
			GroupInfoNode group) {
		super();
		this.identity = id;
		this.user = user;
		this.group = group;
	}

	/**
	 * @return the user's name
	 */
	public String getName() {
		return user.getName();
	}

	public String toString() {
		return getName();
	}

	/**
	 * @param obj
	 * @return true if obj is a mapping row with the same id
	 */
	public boolean equals(Object obj) {
		if (obj instanceof UserGroupMappingRow)
			return ((UserGroupMappingRow) obj).getId().equals(getId());
		else
			return false;
	}

	/**
	 * @return hash code derived from the id, consistent with equals
	 */
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	/**
	 * @return Returns the group.
	 */
	public GroupInfoNode getGroup() {
		return group;
	}

	/**
	 * @return Returns the identity.
	 */
	public String getId() {
		return identity;
	}

	/**
	 * getUser
	 *
	 * @return UserInfoNode
	 */
	public UserInfoNode getUser() {
		return user;
	}

}
