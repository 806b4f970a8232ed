/*
 * Base class for persistent objects whose toString, equals and hashCode are all computed by
 * reflection over the object's non-transient fields.
 */
package com.ralsarex.toptea.sysmgr.common;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * <p>
 * 对象基类, 通过反射机制实现toString()、equals()和hashCode().
 */
public class Entity implements Serializable {

	/**
	 * 将对象toString时按多行格式输出各字段.
	 */
	public String toString() {
		return ToStringBuilder.reflectionToString(this,
				ToStringStyle.MULTI_LINE_STYLE, false);
	}
	
	/**
	 * 采用反射机制比较两个对象的非transient字段.
	 */
	public boolean equals(final Entity _entity) {
		// Same result as equals(Object); this overload is chosen when the argument's static type
		// is Entity.
		return EqualsBuilder.reflectionEquals(this, _entity, false);
	}

	/**
	 * 采用反射机制比较两个对象的非transient字段.
	 */
	public boolean equals(final Object _object) {
		return EqualsBuilder.reflectionEquals(this, _object, false);
	}

	/**
	 * 采用反射机制根据非transient字段计算hashCode.
	 */
	public int hashCode() {
		// Uses the same non-transient fields as equals, so equal objects produce equal hash codes.
		return HashCodeBuilder.reflectionHashCode(this,false);
	}
}
