package com.ralsarex.toptea.sysmgr.opt.kqi.exception;

/**
 * KQI表达式无法解析或无法取数时的异常。
 */
public class ExpressionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ExpressionException(String message)
	{
		super(message);
	}

	public ExpressionException(Throwable cause)
	{
		super(cause);
	}
}
