package com.ralsarex.toptea.exception;

/**
 * 特指数据库表中的某个数据唯一字段拥有多个重复记录时抛出的异常
 * 
 */
public class DuplicateRecordException extends BaseException {

	/**
	 * 默认构造
	 */
	public DuplicateRecordException() {
		// All constructors delegate to BaseException, so each instance is logged when created
		// unless its cause chain already was.
		super();
	}

	/**
	 * 根据异常内容构造异常对象
	 * 
	 * @param message
	 *            异常内容
	 */
	public DuplicateRecordException(String message) {
		super(message);

	}

	/**
	 * 根据异常内容和原始信息构造异常对象
	 * 
	 * @param message
	 *            异常内容
	 * @param cause
	 *            原始信息
	 */
	public DuplicateRecordException(String message, Throwable cause) {
		super(message, cause);

	}

	/**
	 * 根据原始信息构造异常对象
	 * 
	 * @param cause
	 *            原始信息
	 */
	public DuplicateRecordException(Throwable cause) {
		super(cause);

	}

}
