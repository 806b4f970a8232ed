package com.ralsarex.toptea.sysmgr.opt.boss.kpi;

/**
 * One snapshot row of a KPI rule (TD_TT_KPI_SNAP): the period's values, comma-separated, and how
 * many of the expected values came.
 */
public class DataInfo {

	private String kid;

	private long begintime;

	private long endtime;

	private long ttime;

	private String values;

	private int totalcount;

	private int currcount;

	public String getKid() {
		return kid;
	}

	public void setKid(String kid) {
		this.kid = kid;
	}

	public long getBegintime() {
		return begintime;
	}

	public void setBegintime(long begintime) {
		this.begintime = begintime;
	}

	public long getEndtime() {
		return endtime;
	}

	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}

	public long getTtime() {
		return ttime;
	}

	public void setTtime(long ttime) {
		this.ttime = ttime;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public int getTotalcount() {
		return totalcount;
	}

	public void setTotalcount(int totalcount) {
		this.totalcount = totalcount;
	}

	public int getCurrcount() {
		return currcount;
	}

	public void setCurrcount(int currcount) {
		this.currcount = currcount;
	}
}
