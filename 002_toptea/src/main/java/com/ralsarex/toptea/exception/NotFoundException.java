package com.ralsarex.toptea.exception;

/**
 * 如果业务中，要查找的某个数据不存在会抛出此异常
 * 
 */
public class NotFoundException extends BusinessException {
	
	/**
	 * 默认构造异常对象
	 */
	public NotFoundException() {
		// Checked, as it extends BusinessException; each constructor logs the exception once when
		// created.
		super();
		
	}
	/**
	 * 根据异常内容构造异常对象
	 * @param message 异常内容
	 */
	public NotFoundException(String message) {
		super(message);
		
	}
	/**
	 * 根据原始信息构造异常对象
	 * @param cause 原始信息
	 */
	public NotFoundException(Throwable cause) {
		super(cause);
		
	}
	/**
	 * 根据异常内容和原始信息构造异常对象
	 * @param message 异常内容
	 * @param cause 原始信息
	 */
	public NotFoundException(String message, Throwable cause) {
		super(message, cause);
		
	}
	

}
