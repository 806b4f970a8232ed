package com.ralsarex.toptea.ovsdmgr.mgr;

/**
 * OVSD工作组，以搜索代码标识，上级工作组也记其搜索代码
 */
public class OVSDWorkgroup {
	//搜索代码
	private String searchCode;
	//名称
	private String text;
	//上级工作组的搜索代码
	private String parentWorkgroup;

	public String getSearchCode() {
		return searchCode;
	}
	public void setSearchCode(String searchCode) {
		this.searchCode = searchCode;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getParentWorkgroup() {
		return parentWorkgroup;
	}
	public void setParentWorkgroup(String parentWorkgroup) {
		this.parentWorkgroup = parentWorkgroup;
	}
}
