package com.ralsarex.toptea.sysmgr.topo;

/**
 * saveVML.xml 中一个已保存的矢量图(a 元素)的属性。
 */
public class ObjectVML {

	/** 矢量图id */
	private String id = "";
	/** 设置矢量图id */
	public void setId(String id) { this.id = id; }


	/** 矢量图名称 */
	private String name = "";
	/** 设置矢量图名称 */
	public void setName(String name) { this.name = name; }
	/** 取得矢量图名称 */
	public String getName() { return name; }


	/** 矢量图包含的对象id */
	private String allobjectid = "";
	/** 设置矢量图包含的对象id */
	public void setAllObjectId(String allobjectid) { this.allobjectid = allobjectid; }


	/** 保存时间，从1970年1月1日到保存时的毫秒数 */
	private String date = "";
	/** 设置保存时间 */
	public void setDate(String date) { this.date = date; }
}
