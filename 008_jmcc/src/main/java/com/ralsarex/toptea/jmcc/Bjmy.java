package com.ralsarex.toptea.jmcc;

/**
 * One edge_roam_def row as DBManager reads it; each field holds the column's text.
 */
public class Bjmy {
	private String msc;
	private String lac;
	private String cell_id;
	private String area_code;
	private String home_cell_id;
	private String cell_type;
	private String begin_date;
	private String end_date;
	
	public String getMsc() {
		return msc;
	}
	public void setMsc(String msc) {
		this.msc = msc;
	}
	public String getLac() {
		return lac;
	}
	public void setLac(String lac) {
		this.lac = lac;
	}
	public String getCell_id() {
		return cell_id;
	}
	public void setCell_id(String cell_id) {
		this.cell_id = cell_id;
	}
	public String getArea_code() {
		return area_code;
	}
	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}
	public String getHome_cell_id() {
		return home_cell_id;
	}
	public void setHome_cell_id(String home_cell_id) {
		this.home_cell_id = home_cell_id;
	}
	public String getCell_type() {
		return cell_type;
	}
	public void setCell_type(String cell_type) {
		this.cell_type = cell_type;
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
