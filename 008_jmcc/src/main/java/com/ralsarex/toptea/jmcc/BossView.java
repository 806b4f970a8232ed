package com.ralsarex.toptea.jmcc;

/**
 * One partition_cell row with its dict_partition name, as DBManager reads it; each field holds the column's text.
 */
public class BossView {
	private String partition_id;
	private String partition_name;
	private String lacid;
	private String cell_id;
	private String start_date;
	private String end_date;
	
	public String getPartition_id() {
		return partition_id;
	}
	public void setPartition_id(String partition_id) {
		this.partition_id = partition_id;
	}
	public String getPartition_name() {
		return partition_name;
	}
	public void setPartition_name(String partition_name) {
		this.partition_name = partition_name;
	}
	public String getLacid() {
		return lacid;
	}
	public void setLacid(String lacid) {
		this.lacid = lacid;
	}
	public String getCell_id() {
		return cell_id;
	}
	public void setCell_id(String cell_id) {
		this.cell_id = cell_id;
	}
	public String getStart_date() {
		return start_date;
	}
	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}
	public String getEnd_date() {
		return end_date;
	}
	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}
}
