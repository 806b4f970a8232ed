package com.ralsarex.toptea.sysmgr.opt.kqi.exception;

/**
 * KQI定义的保存、修改、删除失败时的异常。
 */
public class DaoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DaoException(String message)
	{
		super(message);
	}

	public DaoException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
