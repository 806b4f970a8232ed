package com.ralsarex.toptea.auc;

import com.ralsarex.toptea.util.ChineseComparator;

import java.util.Comparator;

/**
 * 角色信息(Hibernate实体)，按角色名称排序
 */
public class RoleInfo implements Comparable {
	private static final Comparator c = new ChineseComparator();

	private String id;

	private String name;

	public int compareTo(Object o) {
		return c.compare(this.getName(), ((RoleInfo) o).getName());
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

	public String toString() {
		return name;
	}
}
