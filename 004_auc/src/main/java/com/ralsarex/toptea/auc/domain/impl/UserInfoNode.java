/*
 * User record copied field by field from a User, extended with the groups the user belongs to,
 * held in a map keyed by group id.
 */
package com.ralsarex.toptea.auc.domain.impl;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.auc.domain.GroupInfo;
import com.ralsarex.toptea.auc.domain.UserInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户资料信息类(扩展了用户所在组信息)
 */
public class UserInfoNode extends UserInfo {
	/**
	 * Wrapped as a synchronized map so that concurrent addGroup calls do not corrupt it.
	 * setGroupMap can replace it with any map.
	 */
	private Map groupMap = Collections.synchronizedMap(new HashMap());
	public boolean equals(Object obj) {
		if (obj instanceof UserInfoNode)
			return ((UserInfoNode) obj).getId().equals(this.getId());
		else
			return false;
	}
	public UserInfoNode(User user) {
		super();
		this.setId(user.getId());
		this.setMail(user.getMail());
		this.setMobile(user.getMobile());
		this.setName(user.getName());
		this.setPassword(user.getPassword());
	}
	/**
	 * 添加用户所在组
	 * @param group
	 */
	public void addGroup(GroupInfo group) {
		if (group == null)
			return;
		// Keyed by group id, so a later group with the same id is ignored and the first one added
		// is kept.
		if (!this.groupMap.containsKey(group.getId())) {
			this.groupMap.put(group.getId(), group);
		}
	}
	/**
	 * getGroupMap
	 *
	 * @return Map
	 */

	public Map getGroupMap() {
		return groupMap;
	}
	/**
	 * setGroupMap
	 *
	 * @param groupMap
	 */

	public void setGroupMap(Map groupMap) {
		this.groupMap = groupMap;
	}
}
