package com.ralsarex.toptea.sysmgr.fm.privilege;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户的告警路径权限：若干组允许的路径；没有组时什么都看不到
 */
public class PathPrivilege {

	private List<PathPrivilegeGroup> groupList = new ArrayList<PathPrivilegeGroup>();

	public List<PathPrivilegeGroup> getGroupList() {
		return groupList;
	}

	/**
	 * 全部路径都可见，不需要过滤
	 */
	public boolean isIncludeAll() {
		return groupList.size() == 1 && groupList.get(0).getIncludeUnit().isIncludeAll()
				&& groupList.get(0).getExcludeUnitList().isEmpty();
	}

	/**
	 * 没有可见的路径
	 */
	public boolean isExcludeAll() {
		return groupList.isEmpty();
	}
}
