package com.ralsarex.toptea.exception;

import org.apache.commons.logging.LogFactory;

/**
 * 基础异常类，它继承了{@linkplain RuntimeException 运行时异常类}.
 * <p>
 * 该类是基础的系统异常（<code color="red">不属于{@linkplain BusinessException 商务异常}的异常</code>）。
 * 异常只会被记录一次：如果其cause是已记录过的BaseException，则不再记录。
 * </p>
 * 异常构造时会被记录到Log文件里面。
 */
public class BaseException extends RuntimeException {

	/**
	 * 默认构造异常
	 */
	public BaseException() {
		// Every constructor logs, so creating the exception writes an error entry even if it is
		// never thrown.
		log();
	}

	/**
	 * 定义异常的内容
	 * 
	 * @param message
	 *            异常的内容
	 */
	public BaseException(String message) {
		super(message);
		log();
	}

	/**
	 * 定义异常的内容和原始信息
	 * 
	 * @param message
	 *            异常的内容
	 * @param cause
	 *            原始异常信息
	 */
	public BaseException(String message, Throwable cause) {
		super(message, cause);
		log();
	}

	/**
	 * 定义原始信息
	 * 
	 * @param cause
	 *            原始异常信息
	 */
	public BaseException(Throwable cause) {
		super(cause);
		log();
	}

	private boolean logged;

	private boolean isLogged() {
		// Counts as logged when this instance was, or when its cause is a BaseException that
		// counts as logged, so a chain of wrapped BaseExceptions is logged once.
		return getCause() instanceof BaseException && ((BaseException) getCause()).isLogged() ? true : logged;
	}

	private void log() {
		if (!isLogged()) {
			logged = true;
			// Frame 0 names the code that created the exception, and the log is named after that
			// class.
			LogFactory.getLog(getStackTrace()[0].getClassName()).error(getMessage(), this);
		}
	}

}
