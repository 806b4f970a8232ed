/*
 * Abstract base for a named calculation method. It holds a name, caption, description and content
 * text, and leaves to subclasses both the computation over an array of input values and the choice
 * of which managed object the result belongs to. Every constructor funnels into the four-argument
 * one, which passes each value through its setter, so the non-null checks apply from construction
 * onward.
 */
package com.ralsarex.toptea.sysmgr.cm;

import java.io.Serializable;

public abstract class PerformanceMethod implements Serializable, Cloneable {
	/**
	 * 方法名称 在方法配置中是唯一的
	 */
	protected String name;

	/**
	 * 方法的标题 对应的标题不唯一 标题和名称是一一对应的
	 */
	protected String caption;

	/**
	 * 方法的说明 比标题详细
	 */
	protected String description;

	/**
	 * 方法内容
	 */
	protected String content;

	protected String[] reference;

	/**
	 * Uses the name as the caption and an empty description; a null name fails in setName before
	 * any other field is set.
	 */
	public PerformanceMethod(String name, String content) throws Exception {
		this(name, name, "", content);
	}

	public PerformanceMethod(String name, String caption, String content) throws Exception {
		this(name, caption, "", content);
	}

	public PerformanceMethod(String name, String caption, String description, String content) throws Exception {
		this.setName(name);
		this.setCaption(caption);
		this.setDescription(description);
		this.setContent(content);
	}

	public void setName(String name) {
		if (name == null)
			throw new IllegalArgumentException("argument is null");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCaption(String caption) {
		if (caption == null)
			throw new IllegalArgumentException("argument is null");
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}

	public void setDescription(String description) {
		if (description == null)
			throw new IllegalArgumentException("argument is null");
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Declared to throw Exception, so every constructor must declare it as well; the base version
	 * only rejects null.
	 */
	public void setContent(String content) throws Exception {
		if (content == null) {
			throw new IllegalArgumentException("argument is null");
		}
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public String[] getReference() {
		return reference;
	}

	public abstract Object calculate(Object[] mikTop100Values);

	public abstract String getCalculatedMoId(ConfigManager configMgr, MoInfo moInfo);
}
