package com.ralsarex.toptea.sysmgr.fm;

import java.sql.Timestamp;

/**
 * 告警合并关键字规则
 */
public class UniteKeywordsInfo {

	private String id;

	/** 关键字，多个以 ";" 分隔 */
	private String keyword;

	/** 规则所在的对象（树节点） */
	private String moId;

	/** 设备类型，多个以 ";" 分隔 */
	private String type;

	/** 0 包含子对象，1 仅本对象 */
	private int forChild;

	private String userId;

	private Timestamp modifyTime;

	/** 关键字是否为正则表达式 */
	private boolean regExpr;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getMoId() {
		return moId;
	}

	public void setMoId(String moId) {
		this.moId = moId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getForChild() {
		return forChild;
	}

	public void setForChild(int forChild) {
		this.forChild = forChild;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Timestamp getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Timestamp modifyTime) {
		this.modifyTime = modifyTime;
	}

	public boolean isRegExpr() {
		return regExpr;
	}

	public void setRegExpr(boolean regExpr) {
		this.regExpr = regExpr;
	}
}
