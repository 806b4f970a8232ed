package com.ralsarex.toptea.exception;

/**
 * 回调异常类，它继承了{@linkplain BaseException}.
 */
public class CallbackException extends BaseException {

	/**
	 * 定义异常的内容
	 * 
	 * @param message
	 *            异常的内容
	 */
	public CallbackException(String message) {
		// Logged on construction by BaseException, like its parent.
		super(message);
	}

}
