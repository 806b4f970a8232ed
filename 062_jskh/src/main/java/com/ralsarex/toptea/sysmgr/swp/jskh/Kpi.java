package com.ralsarex.toptea.sysmgr.swp.jskh;

public class Kpi {

	private String id;

	private String name;

	private String max_point; // 满分

	private String parent_id;

	private String value; // 指标值

	private String unit;

	private Score score;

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

	public String getMax_point() {
		return max_point;
	}

	public void setMax_point(String max_point) {
		this.max_point = max_point;
	}

	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public Score getScore() {
		return score;
	}

	public void setScore(Score score) {
		this.score = score;
	}

}
