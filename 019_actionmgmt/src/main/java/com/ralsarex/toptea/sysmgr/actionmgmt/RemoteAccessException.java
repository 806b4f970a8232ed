package com.ralsarex.toptea.sysmgr.actionmgmt;

/**
 * 动作结果回传失败
 */
public class RemoteAccessException extends RemoteActionException {
	private static final long serialVersionUID = 1L;

	public RemoteAccessException() {
	}

	public RemoteAccessException(String message) {
		super(message);
	}

	public RemoteAccessException(Throwable cause) {
		super(cause);
	}
}
