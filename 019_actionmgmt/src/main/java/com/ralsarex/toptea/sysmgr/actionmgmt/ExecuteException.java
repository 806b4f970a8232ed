package com.ralsarex.toptea.sysmgr.actionmgmt;

/**
 * 执行远程动作失败
 */
public class ExecuteException extends RemoteActionException {
	private static final long serialVersionUID = 1L;

	public ExecuteException(String message) {
		super(message);
	}

	public ExecuteException(Throwable cause) {
		super(cause);
	}

	public ExecuteException(String message, Throwable cause) {
		super(message, cause);
	}
}
