package com.ralsarex.toptea.sysmgr.actionmgmt.script;

/**
 * 脚本Bean的定义: Bean的类型、说明, 以及创建时要设置的属性名和属性值(引用的Spring Bean).
 */
public class BeanDefine {
	private Class beanClass;
	private String description;
	private String[] propertyNames;
	private Object[] propertyValues;

	public BeanDefine(Class beanClass) {
		this.beanClass = beanClass;
	}

	public Class getBeanClass() {
		return beanClass;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getPropertyNames() {
		return propertyNames;
	}

	public void setPropertyNames(String[] propertyNames) {
		this.propertyNames = propertyNames;
	}

	public Object[] getPropertyValues() {
		return propertyValues;
	}

	public void setPropertyValues(Object[] propertyValues) {
		this.propertyValues = propertyValues;
	}
}
