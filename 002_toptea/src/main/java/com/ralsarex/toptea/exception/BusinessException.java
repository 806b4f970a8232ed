package com.ralsarex.toptea.exception;

import org.apache.commons.logging.LogFactory;

/**
 * 商务异常类，它继承了{@linkplain Exception}.
 * <p>
 * 该类是商务处理过程中产生的异常。
 * 异常只会被记录一次：如果其cause是已记录过的BusinessException，则不再记录。
 * </p>
 * 异常构造时会被记录到Log文件里面。
 */
public class BusinessException extends Exception {

	/**
	 * 默认构造函数
	 */
	public BusinessException() {
		super();
		// Every constructor logs once on creation, unless the cause chain already did.
		log();
	}

	/**
	 * 根据异常内容构造函数
	 * 
	 * @param message
	 *            异常内容
	 */
	public BusinessException(String message) {
		super(message);
		log();
	}

	/**
	 * 根据原始异常信息构造函数
	 * 
	 * @param cause
	 *            原始异常信息
	 */
	public BusinessException(Throwable cause) {
		super(cause);
		log();
	}

	/**
	 * 根据异常内容和原始异常信息构造函数
	 * 
	 * @param message
	 *            异常内容
	 * @param cause
	 *            原始异常信息
	 */
	public BusinessException(String message, Throwable cause) {
		super(message, cause);
		log();
	}

	private boolean logged;

	private boolean isLogged() {
		// Only a BusinessException cause suppresses logging; a BaseException cause is logged again
		// here.
		return getCause() instanceof BusinessException && ((BusinessException) getCause()).isLogged() ? true : logged;
	}

	private void log() {
		if (!isLogged()) {
			logged = true;
			// The log is named after the class whose code created the exception.
			LogFactory.getLog(getStackTrace()[0].getClassName()).error(getMessage(), this);
		}
	}

}
