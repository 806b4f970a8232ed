package com.ralsarex.toptea.auc.domain;

import com.ralsarex.toptea.auc.Group;

/**
 * 组信息类(对应tf_tt_user_group表)
 */
public class GroupInfo implements Group {
	private String id;

	private String name;

	private String parentId;

	private String path;

	private String namePath;

	/**
	 * 同一组ID即相等，如同树节点，以便在组织的列表中找到
	 */
	public boolean equals(Object obj) {
		return obj instanceof Group && getId() != null && getId().equals(((Group) obj).getId());
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getNamePath() {
		return namePath;
	}

	public void setNamePath(String namePath) {
		this.namePath = namePath;
	}
}
