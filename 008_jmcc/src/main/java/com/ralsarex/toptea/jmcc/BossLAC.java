/*
 * Holds one record of three strings, a LAC, an area code and a home county, each stored and
 * returned unchanged by its accessor pair.
 */
package com.ralsarex.toptea.jmcc;

public class BossLAC {
	private String lac;
	private String area_code;
	private String home_county;
	
	public String getLac() {
		return lac;
	}
	public void setLac(String lac) {
		this.lac = lac;
	}
	public String getArea_code() {
		return area_code;
	}
	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}
	public String getHome_county() {
		return home_county;
	}
	public void setHome_county(String home_county) {
		this.home_county = home_county;
	}
	
	
}
