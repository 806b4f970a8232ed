/*
 * Struts form bean that carries one score adjustment from a request: city, date, KPI id, original
 * score, adjusted value and reason. SearchAction.mod reads it, parses value_cut as a number and
 * turns the fields into a City/Kpi/Score graph for ScoreManager.modify.
 */
package com.ralsarex.toptea.sysmgr.swp.jskh;

import org.apache.struts.action.ActionForm;

public class AssessBean extends ActionForm {

	/**
	 * Defaults to "0"; SearchAction.mod also substitutes "0" when it arrives null or empty.
	 */
	public String staFlag = "0";
	
	public String city;
	
	public String date;

	public String kpi_id;

	public String ori_score;

	public String value_cut;

	public String reason;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getKpi_id() {
		return kpi_id;
	}

	public void setKpi_id(String kpi_id) {
		this.kpi_id = kpi_id;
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

	public String getValue_cut() {
		return value_cut;
	}

	public void setValue_cut(String value_cut) {
		this.value_cut = value_cut;
	}

	public String getStaFlag() {
		return staFlag;
	}

	public void setStaFlag(String staFlag) {
		this.staFlag = staFlag;
	}

}
