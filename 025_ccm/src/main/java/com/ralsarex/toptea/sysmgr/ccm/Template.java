package com.ralsarex.toptea.sysmgr.ccm;

import java.io.Serializable;

/**
 * 采集模板类，包含采集模块信息列表以及采集周期等
 * 
 */
public final class Template implements Serializable, Cloneable {
	/** 模块列表 */
	private Module[] modules;
	/** 包含的模块个数 */
	private int size;
	/**
	 * 采集周期
	 */
	private String period;
	/**
	 * 唯一ID，可选，如果是使用XMLDefaultImpl的话，因为要使用XML来管理数据，所以，为了便于管理，推荐提供此值。如果不
	 * 推荐提供此值，则可能会造成XML中产生大量的此类数据，而且 难以管理，因为没法根据此值来查找和排错。 但如果使用数据库来作数据管理，则没必要提供此值，因为数据库中的数据相互
	 * 之间的关系不像XML这么紧密，一般不需要进行管理，只要进行查询即可。 所以，建议此值供XMLDefaultImpl调用API用，其他地方可以不提供此值。
	 */
	private String id = null;

	/**
	 * 创建一个 <code>Template</code>
	 * 
	 * @param id
	 *            唯一ID
	 * @param period
	 *            采集周期
	 */
	public Template(String id, String period) {
		this.id = id;
		this.period = period;
		// Starts with room for 5 modules; size, not the array length, is the count.
		modules = new Module[5];
		size = 0;
	}

	/**
	 * 获得包含的模块个数
	 * 
	 * @return 模块个数
	 */
	public int getMetaSize() {
		return size;
	}

	/**
	 * 获得唯一ID
	 * 
	 * @return 模板唯一ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * 获得采集模块列表
	 * 
	 * @return 采集模块列表。
	 */
	public Module[] getModules() {
		// Only the first size slots are copied. Changing the returned array does not affect the
		// template, though the Module objects are shared.
		Module[] _modules = new Module[size];
		System.arraycopy(modules, 0, _modules, 0, size);
		return _modules;
	}

	/**
	 * 获得采集周期
	 * 
	 * @return 采集周期。
	 */
	public String getPeriod() {
		return period;
	}

	/**
	 * 将包含的模块个数清零，即清除所有模块，而实际模块数组并未清空。
	 */
	public void clearMeta() {
		// Only the count is reset; old references stay in the array until overwritten.
		size = 0;
	}

	/**
	 * 添加一个采集模块，所有采集模块在使用之间都可以使用此方法来添加。
	 * 
	 * @param module
	 *            要ADD的模块。
	 */
	public void addModule(Module module) {
		if (size == modules.length) {
			// Grows by half plus one: 5 becomes 8, then 13, then 20.
			Module[] _modules = new Module[modules.length * 3 / 2 + 1];
			System.arraycopy(modules, 0, _modules, 0, size);
			modules = _modules;
		}

		modules[size] = module;
		size++;
	}

	/**
	 * 删除指定索引的模块。
	 * 
	 * @param index
	 *            索引
	 */
	public void removeModule(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException(index + ">=" + size);
		}
		// Shifts later modules left by one; the last old slot keeps its reference but lies beyond
		// size.
		System.arraycopy(modules, index + 1, modules, index, size - index - 1);
		size--;
	}

	/**
	 * 删除所有的 子模块。
	 * 
	 */
	public void removeAllModules() {
		size = 0;
	}

	/**
	 * 对子模块列表进行设置，如果现有数组容量小于新列表长度，则重新分配数组，否则只更新数组内容，提高运行效率。
	 * 
	 * @param modules
	 *            子模块列表
	 */
	public void setModules(Module[] modules) {
		if (this.modules.length < modules.length) {
			this.modules = new Module[modules.length];
		}
		// Elements are copied into this template's own array, so later changes to the caller's
		// array do not reach it.
		System.arraycopy(modules, 0, this.modules, 0, modules.length);
		size = modules.length;
	}

	protected void setId(String id) {
		this.id = id;
	}

	/**
	 * 设置采集周期
	 * 
	 * @param period
	 *            采集周期
	 */
	public void setPeriod(String period) {
		this.period = period;
	}

	/**
	 * 深度拷贝，为模板提供更新数据
	 * 
	 * @return 克隆的新模板
	 * @throws CloneNotSupportedException
	 *             如果模板存在不支持Cloneable的子元素，则抛出此异常
	 */
	public Object clone() throws CloneNotSupportedException {
		Template template = (Template) super.clone();
		// Keeps the same capacity. Each module is cloned, but Module.clone is shallow, so property
		// maps remain shared with the original.
		template.modules = new Module[modules.length];
		for (int i = 0; i < size; i++) {
			template.modules[i] = (Module) modules[i].clone();
		}
		return template;
	}
}
