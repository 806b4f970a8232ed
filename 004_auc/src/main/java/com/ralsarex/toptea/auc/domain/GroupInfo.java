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
