package com.ralsarex.toptea.jmcc;

/**
 * One domestic_msc_def row as DBManager reads it; each field holds the column's text.
 */
public class JtpfMSC {
	private String msc;
	private String area_code;
	private String begin_date;
	private String end_date;
	
	public String getMsc() {
		return msc;
	}
	public void setMsc(String msc) {
		this.msc = msc;
	}
	public String getArea_code() {
		return area_code;
	}
	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}
	public String getBegin_date() {
		return begin_date;
	}
	public void setBegin_date(String begin_date) {
		this.begin_date = begin_date;
	}
	public String getEnd_date() {
		return end_date;
	}
	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}
}
