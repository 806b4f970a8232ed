package com.ralsarex.toptea.sysmgr.opt.kqi.exception;

/**
 * KQI表达式计算出错时的异常。
 */
public class CalculateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CalculateException(String message)
	{
		super(message);
	}

	public CalculateException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CalculateException(Throwable cause)
	{
		super(cause);
	}
}
