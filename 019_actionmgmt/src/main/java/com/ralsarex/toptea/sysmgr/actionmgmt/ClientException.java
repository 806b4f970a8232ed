package com.ralsarex.toptea.sysmgr.actionmgmt;

/**
 * 连接或登录对端主机失败
 */
public class ClientException extends RemoteActionException {
	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
