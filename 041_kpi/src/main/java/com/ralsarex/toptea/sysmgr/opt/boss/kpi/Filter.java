package com.ralsarex.toptea.sysmgr.opt.boss.kpi;

/**
 * Selects KPI rules: by id alone, or by isuse (-1 for any).
 */
public class Filter {

	private String id;

	private int isuse = -1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIsuse() {
		return isuse;
	}

	public void setIsuse(int isuse) {
		this.isuse = isuse;
	}
}
