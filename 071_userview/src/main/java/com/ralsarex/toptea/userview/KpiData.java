/*
 * Holds one KPI snapshot: a moid, a grade, a map of KPI items, a reference time, a getcycle value,
 * a grade flag and an attached MoInfo. The class has only getters and setters, with no logic.
 */
package com.ralsarex.toptea.userview;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;

import java.util.HashMap;
import java.util.Map;

public class KpiData {

	public KpiData() {

	}

	/**
	 * The int reftime is widened to the long field. The given map replaces the default HashMap and
	 * may be null.
	 */
	public KpiData(String moid, int grade, Map kpitems, int reftime) {

		this.moid = moid;
		this.grade = grade;
		this.kpitems = kpitems;
		this.reftime = reftime;

	}

	private int grade;
	private String moid;
	/**
	 * Instances built with no arguments start with an empty map, so getKpitems is non-null until a
	 * setter or constructor supplies null.
	 */
	private Map kpitems = new HashMap();
	private long reftime;
	private int getcycle = 5;
	private boolean isgrade = false;
	private MoInfo moinfo = null;

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	/**
	 * Returns the stored map itself, so changes made by a caller are seen by this object.
	 */
	public Map getKpitems() {
		return kpitems;
	}

	public void setKpitems(Map kpitems) {
		this.kpitems = kpitems;
	}

	public String getMoid() {
		return moid;
	}

	public void setMoid(String moid) {
		this.moid = moid;
	}

	public long getReftime() {
		return reftime;
	}

	public void setReftime(long reftime) {
		this.reftime = reftime;
	}

	public boolean isIsgrade() {
		return isgrade;
	}

	public void setIsgrade(boolean isgrade) {
		this.isgrade = isgrade;
	}

	public MoInfo getMoinfo() {
		return moinfo;
	}

	public void setMoinfo(MoInfo moinfo) {
		this.moinfo = moinfo;
	}

	public int getGetcycle() {
		return getcycle;
	}

	public void setGetcycle(int getcycle) {
		this.getcycle = getcycle;
	}

}
