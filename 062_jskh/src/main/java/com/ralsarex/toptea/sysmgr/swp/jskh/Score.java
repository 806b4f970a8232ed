/*
 * Holds one KPI score record: original score, optional adjusted score, reason, date and status
 * flag, all as strings. KpiAction.getScores shows adj_score when non-empty and ori_score
 * otherwise; SearchAction.mod fills one to pass to ScoreManager.modify.
 */
package com.ralsarex.toptea.sysmgr.swp.jskh;

public class Score {

	private String oid;

	private String adj_score;

	private String ori_score;

	private String date;

	private String reason;

	/**
	 * Starts as "0" when never set.
	 */
	private String staFlag = "0"; // 数据状态

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getAdj_score() {
		return adj_score;
	}

	public void setAdj_score(String adj_score) {
		this.adj_score = adj_score;
	}

	public String getOri_score() {
		return ori_score;
	}

	public void setOri_score(String ori_score) {
		this.ori_score = ori_score;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getStaFlag() {
		return staFlag;
	}

	public void setStaFlag(String staFlag) {
		this.staFlag = staFlag;
	}

}
