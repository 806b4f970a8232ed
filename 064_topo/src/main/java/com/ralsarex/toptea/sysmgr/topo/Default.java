package com.ralsarex.toptea.sysmgr.topo;

/**
 * 用于设置拓扑图的默认值。
 *
 */
public class Default {

	/**
	 * 用户的id。用空的字符串做为构造函数的默认值。
	 */
	private String userid = "";
	/** 设置用户的ID */
	public void setUserId(String userid) { this.userid = userid; }
	/** 取得用户的ID */
	public String getUserId() { return userid; }


	/**
	 * 要设置默认值的拓扑图。用空的字符串做为构造函数的默认值。
	 */
	private String tpid = "";
	/** 设置拓扑图ID */
	public void setToPoID(String tpid) { this.tpid = tpid; }
	/** 取得拓扑图ID */
	public String getToPoID() { return tpid; }




}
