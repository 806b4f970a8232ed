package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

import java.util.ArrayList;
import java.util.List;

/** A database table named in the dn-to-table mapping file, with its extra columns. */
public class Table {
	private String name;
	private List columns = new ArrayList();

	public Table(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List getColumns() {
		return columns;
	}

	public void addColumn(Column column) {
		columns.add(column);
	}
}
