package com.ralsarex.toptea.sysmgr.actionmgmt;

/**
 * 动作管理异常, ActionConfigException 与 ActionExecuteException 的父类
 */
public class ActionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ActionException() {
	}

	public ActionException(String msg) {
		super(msg);
	}

	public ActionException(Throwable t) {
		super(t);
	}

	public ActionException(String msg, Throwable t) {
		super(msg, t);
	}
}
