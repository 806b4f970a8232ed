/*
 * Carries search criteria for views, which UserViewManager's findViewByFilter and
 * findViewByFilterCount take as a parameter. The criteria are an id, a creation date range, an
 * author, a memo, a label and a parent flag.
 */
package com.ralsarex.toptea.userview;

public class ViewFilter {
	/**
	 * Each string field starts as an empty string, so getters return null only after a setter is
	 * given null.
	 */
	private String viewId="";
	private String createDateStart="";
	private String createDateEnd="";
	private String author="";
	private String memo="";
	private String lable="";
	/**
	 * Starts true until setParent changes it.
	 */
	private boolean isParent=true;
	public String getLable() {
		return lable;
	}
	public void setLable(String lable) {
		this.lable = lable;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getCreateDateEnd() {
		return createDateEnd;
	}
	public void setCreateDateEnd(String createDateEnd) {
		this.createDateEnd = createDateEnd;
	}
	public String getCreateDateStart() {
		return createDateStart;
	}
	public void setCreateDateStart(String createDateStart) {
		this.createDateStart = createDateStart;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getViewId() {
		return viewId;
	}
	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
	/**
	 * The isParent/setParent pair follows JavaBeans boolean naming, so bean tools see this as the
	 * property "parent".
	 */
	public boolean isParent() {
		return isParent;
	}
	public void setParent(boolean isParent) {
		this.isParent = isParent;
	}
}
