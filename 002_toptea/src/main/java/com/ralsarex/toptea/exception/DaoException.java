package com.ralsarex.toptea.exception;

/**
 * 数据访问异常，继承{@linkplain BaseException 基础异常}（运行时异常）。
 */
public class DaoException extends BaseException {

	public DaoException() {
		super();
	}

	public DaoException(String message) {
		super(message);
	}

	public DaoException(Throwable cause) {
		super(cause);
	}

	public DaoException(String message, Throwable cause) {
		super(message, cause);
	}
}
