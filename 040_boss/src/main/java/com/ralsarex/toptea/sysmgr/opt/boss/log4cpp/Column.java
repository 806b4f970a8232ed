package com.ralsarex.toptea.sysmgr.opt.boss.log4cpp;

/** A column of a mapped table: its name, the log field (property) it holds and its description. */
public class Column {
	private String name;
	private String property;
	private String description;

	public Column(String name, String property, String description) {
		this.name = name;
		this.property = property;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getProperty() {
		return property;
	}

	public String getDescription() {
		return description;
	}
}
