package com.ralsarex.toptea.sysmgr.opt.base.opr;

import java.util.EventObject;

/**
 * 操作的同步执行结果，发布在操作的主题上，由 OperListener 收取。
 */
public class OperEventObject extends EventObject {

	private Object message;

	public OperEventObject(Object source, Object message) {
		super(source);
		this.message = message;
	}

	public Object getMessage() {
		return message;
	}
}
