package com.ralsarex.toptea.sysmgr.checker.impl;

import com.ralsarex.toptea.sysmgr.checker.Checker;
import com.ralsarex.toptea.sysmgr.checker.MultiChecker;

/**
 * 一个检查项：设在哪个对象(对象ID)或类型(类型名)上、名字、是否启用、创建人和时间，以及它的阀值。
 */
public class CheckerInfoEntity implements Checker {
	private String id;

	private String name;

	private boolean enable;

	private String createUser;

	private String createTime;

	private MultiChecker checker;

	public CheckerInfoEntity(String id, String name, boolean enable, String createUser, String createTime,
			MultiChecker checker) {
		this.id = id;
		this.name = name;
		this.enable = enable;
		this.createUser = createUser;
		this.createTime = createTime;
		this.checker = checker;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public boolean isEnable() {
		return enable;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public MultiChecker getChecker() {
		return checker;
	}
}
