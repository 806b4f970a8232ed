package com.ralsarex.toptea.sysmgr.swp.jskh;

import java.util.List;

public class City {

	private String id;

	private String name;

	private String rank; // 排名

	private String score_total; // 总分

	private List kpiList; // 指标得分 Kpi

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getScore_total() {
		return score_total;
	}

	public void setScore_total(String score_total) {
		this.score_total = score_total;
	}

	public List getKpiList() {
		return kpiList;
	}

	public void setKpiList(List kpiList) {
		this.kpiList = kpiList;
	}

}
