package com.ralsarex.toptea.sysmgr.fm.privilege;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个允许的路径及其下被排除的路径
 */
public class PathPrivilegeGroup {

	private PathPrivilegeUnit includeUnit;

	private List<PathPrivilegeUnit> excludeUnitList = new ArrayList<PathPrivilegeUnit>();

	public PathPrivilegeGroup(PathPrivilegeUnit includeUnit) {
		this.includeUnit = includeUnit;
	}

	public PathPrivilegeUnit getIncludeUnit() {
		return includeUnit;
	}

	public List<PathPrivilegeUnit> getExcludeUnitList() {
		return excludeUnitList;
	}
}
