/*
 * Wraps a copy of a GroupInfo's id, name, parent id and path in a tree node that knows its parent,
 * its child nodes and the user-group mapping rows attached to it. setParentInfo links a node
 * upward and also adds it to the parent's child list, so the tree is built by calling it once for
 * each non-root node. getPath, getNamePath and getXMLString then walk those links. A node counts
 * as root when its id equals its parent id. Equality is by id alone, and the duplicate checks on
 * the child lists rely on that.
 */
package com.ralsarex.toptea.auc.domain.impl;

import com.ralsarex.toptea.auc.domain.GroupInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 组树模型结构
 */
public class GroupInfoNode extends GroupInfo {
	private GroupInfoNode parentInfo;//本节点的父节点
	private ArrayList childList = new ArrayList();//子节点列表，由parentInfo进行对父节点对子节点的维护

	private ArrayList mappingList = new ArrayList();

	public GroupInfoNode(GroupInfo group) {
		super();
		this.setId(group.getId());
		this.setName(group.getName());
		this.setParentId(group.getParentId());
		this.setPath(group.getPath());
	}
	public boolean equals(Object obj) {
		if(obj instanceof GroupInfo) {
			return this.getId().equals(((GroupInfo)obj).getId());
		}

		return false;
	}

	public boolean isRoot() {
		return this.getId().equals(this.getParentId());
	}

	/**
	 * Builds the id path from this node up to the root, leaving the root out, and stores it with
	 * setPath. For example, with root R, A under R and B under A, B gives "/A/B" and R gives "".
	 * If the parent chain reaches null before a root, the topmost node is included.
	 */
	public String getPath() {
		StringBuffer fullPath = new StringBuffer();
		GroupInfoNode gNode = this;

		while (gNode != null && ! gNode.isRoot()) {
			fullPath.insert(0,gNode.getId());
			fullPath.insert(0,"/");
			gNode = gNode.getParentInfo();
		}
		this.setPath(fullPath.toString());
		return fullPath.toString();
	}
	public String getNamePath() {
		StringBuffer fullNPath = new StringBuffer();
		GroupInfoNode gNode = this;

		while (gNode != null && ! gNode.isRoot()) {
			fullNPath.insert(0,gNode.getName());
			fullNPath.insert(0,"/");
			gNode = gNode.getParentInfo();
		}
		this.setNamePath(fullNPath.toString());
		return fullNPath.toString();
	}

	/**
	 * Returns a new list holding the user of each mapping row, sorted in the users' natural order;
	 * the rows themselves keep their insertion order.
	 */
	public List getUserList() {
		UserGroupMappingRow person;
		java.util.Iterator it;
		ArrayList list = new ArrayList(mappingList.size());

		for(it = mappingList.iterator();it.hasNext();) {
			person = (UserGroupMappingRow)it.next();
			list.add(person.getUser());
		}
		Collections.sort(list);
		return list;
	}

	public List getMappingList() {
		return mappingList;
	}

	/**
	 * A null row is ignored, and a row already present by equals is not added a second time.
	 */
	public void addGroupMappingRow(String identity, UserGroupMappingRow person) {
		if (person == null) {
			return;
		}

		if (!mappingList.contains(person)) {
			mappingList.add(person);
		}
	}

	public UserGroupMappingRow getGroupMappingRow(String rowid) {
		UserGroupMappingRow person;
		java.util.Iterator it;

		for(it = mappingList.iterator();it.hasNext();) {
			person = (UserGroupMappingRow)it.next();

			// rowid must not be null; the first row with a matching id is returned.
			if (rowid.equals(person.getId())) {
				return person;
			}
		}

		return null;
	}

	/**
	 * @param childList the childList to set
	 */
	public void setChildList(ArrayList childList) {
		this.childList = childList;
	}

	/**
	 * @param parent the parentInfo to set
	 */
	public void setParentInfo(GroupInfoNode parent) {
		// Rejects null and silently ignores a parent that has this node's own id, so a root never
		// becomes its own child.
		if (parent == null) {
			throw new IllegalArgumentException("GroupInfoNode 为空或已经有父节点了");
		}
		if (this.getId().equals(parent.getId())) {
			return;
		}
		this.parentInfo = parent;

		if (!parentInfo.childList.contains(this)) {
			parentInfo.childList.add(this);
		}
	}
	/**
	 * @return the childList
	 */
	public ArrayList getChildList() {
		return childList;
	}
	/**
	 * @return the parentInfo
	 */
	public GroupInfoNode getParentInfo() {
		return parentInfo;
	}

	public String toString() {
		return this.getName();
	}

	//输出到xml的字符串
	public String getXMLString() {
		StringBuffer sb = new StringBuffer("<tree id=\"");
		sb.append(this.getId()).append("\" title=\"");
		sb.append(this.getName()).append("\" >");

		// Children are nested recursively in the current order of the child list, so the output
		// follows whatever order the list was last sorted into.
		for(int i=0;i<childList.size();i++) {
			GroupInfoNode ugi = (GroupInfoNode)childList.get(i);
			sb.append("\r\n").append(ugi.getXMLString());
		}

		sb.append("</tree>\r\n");
		return sb.toString();
	}

}
