package com.ralsarex.toptea.sysmgr.actionmgmt;

import com.ralsarex.toptea.exception.BaseException;

/**
 *<p>说明：为可能出现的远程调用提供的异常类
 */
public class RemoteActionException extends BaseException {

	/**
	 * 添加序列化id
	 */
	private static final long serialVersionUID = 7049054348934429381L;
	
	/**
	 * 构造函数
	 */
	public RemoteActionException() {
		// All four constructors only forward to BaseException; this class adds nothing but the
		// serial version id.
		super();
	}

	/**
	 * 构造函数
	 * @param message 提示信息
	 */
	public RemoteActionException(String message) {
		super(message);
	}
	
	/**
	 * 构造函数
	 * @param cause 需要抛出的异常
	 */
	public RemoteActionException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * 构造函数
	 * @param message 提示信息
	 * @param cause 需要抛出的异常
	 */
	public RemoteActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
