package com.ralsarex.toptea.sysmgr.fm.util;

/**
 * 告警管理操作的结果
 */
public class OperationResult {

	/**
	 * 1 成功，0 失败
	 */
	private int status;

	private String message;

	public OperationResult(int status, String message, Exception exception) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
