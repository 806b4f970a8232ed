package com.ralsarex.toptea.sysmgr.actionmgmt.script;

/**
 * 脚本中可用类型的描述: 名称、类名、说明、函数和属性.
 */
public class Prototype {
	private String name;
	private String className;
	private String description;
	private Function[] functions;
	private Property[] properties;

	public void setName(String name) {
		this.name = name;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFunctions(Function[] functions) {
		this.functions = functions;
	}

	public void setProperties(Property[] properties) {
		this.properties = properties;
	}
}
