/*
 * Groups, for one DN, the Table of its process records with the Tables for input details, output
 * details and links. All four are set together by the constructor and can be replaced through the
 * setters.
 */
package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.impl;

import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Table;

public class Mapping {
	private String dn;
	private Table table;
	private Table inDetailTable;
	private Table outDetailTable;
	private Table linkTable;
	
	/**
	 * ip, op and lp are the input-detail, output-detail and link tables, in that order.
	 */
	public Mapping(String dn,Table table,Table ip,Table op,Table lp){
		this.dn = dn;
		this.table =table ;
		this.inDetailTable = ip;
		this.outDetailTable = op;
		this.linkTable = lp; 
	}
	
	public String getDn() {
		return dn;
	}
	public void setDn(String dn) {
		this.dn = dn;
	}
	public Table getInDetailTable() {
		return inDetailTable;
	}
	public void setInDetailTable(Table inDetailTable) {
		this.inDetailTable = inDetailTable;
	}
	public Table getOutDetailTable() {
		return outDetailTable;
	}
	public void setOutDetailTable(Table outDetailTable) {
		this.outDetailTable = outDetailTable;
	}
	public Table getTable() {
		return table;
	}
	public void setTable(Table table) {
		this.table = table;
	}
	public Table getLinkTable() {
		return linkTable;
	}
	public void setLinkTable(Table linkTable) {
		this.linkTable = linkTable;
	}
	
	
}
