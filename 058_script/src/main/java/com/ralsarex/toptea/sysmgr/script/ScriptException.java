package com.ralsarex.toptea.sysmgr.script;

/**
 * 脚本执行时发生的异常。
 * 
 * @see com.ralsarex.toptea.sysmgr.script.ScriptContext
 */
public class ScriptException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ScriptException(Throwable cause)
	{
		super(cause);
	}
}
