/*
 * Holds one record of six strings: an MSC code with its alias, area code, name, description and
 * area. Each accessor pair stores and returns its value as given, without checks or conversion.
 */
package com.ralsarex.toptea.jmcc;

public class BossMSC {
	private String msc;
	private String msc_alias;
	/**
	 * This field and its accessors share their name with area_code in BossLAC, the only field name
	 * the two records have in common.
	 */
	private String area_code;
	private String msc_name;
	private String msc_description;
	private String msc_area;
	
	public String getMsc() {
		return msc;
	}
	public void setMsc(String msc) {
		this.msc = msc;
	}
	public String getMsc_alias() {
		return msc_alias;
	}
	public void setMsc_alias(String msc_alias) {
		this.msc_alias = msc_alias;
	}
	public String getArea_code() {
		return area_code;
	}
	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}
	public String getMsc_name() {
		return msc_name;
	}
	public void setMsc_name(String msc_name) {
		this.msc_name = msc_name;
	}
	public String getMsc_description() {
		return msc_description;
	}
	public void setMsc_description(String msc_description) {
		this.msc_description = msc_description;
	}
	public String getMsc_area() {
		return msc_area;
	}
	public void setMsc_area(String msc_area) {
		this.msc_area = msc_area;
	}
	
	
}
