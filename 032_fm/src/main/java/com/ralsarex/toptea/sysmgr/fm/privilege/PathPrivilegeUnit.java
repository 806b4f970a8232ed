package com.ralsarex.toptea.sysmgr.fm.privilege;

/**
 * 一条权限路径（点分，可带前导点）；根路径表示全部
 */
public class PathPrivilegeUnit {

	private String path;

	public PathPrivilegeUnit(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public boolean isIncludeAll() {
		return path.length() == 0;
	}
}
