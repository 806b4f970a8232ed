package com.ralsarex.toptea.userview;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 用户视图: 一行TD_TT_USER_VIEW, 其子对象(TD_TT_USER_VIEW_CHILD)及视图树中的下级视图
 */
public class View {
	private String viewId;
	private String parentId;
	private String startid;
	private String model;
	private String memo;
	private String lable;
	private String lookers;
	private String author;
	private String xml;
	private int num;
	private Date createTime;
	private String[] child;
	private String[] jsonChild;
	private List childList = new ArrayList();

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getStartid() {
		return startid;
	}

	public void setStartid(String startid) {
		this.startid = startid;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

	public String getLookers() {
		return lookers;
	}

	public void setLookers(String lookers) {
		this.lookers = lookers;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String[] getChild() {
		return child;
	}

	public void setChild(String[] child) {
		this.child = child;
	}

	public String[] getJsonChild() {
		return jsonChild;
	}

	public void setJsonChild(String[] jsonChild) {
		this.jsonChild = jsonChild;
	}

	public List getChildList() {
		return childList;
	}
}
