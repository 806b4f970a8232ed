package com.ralsarex.toptea.sysmgr.script;

import java.util.EventObject;

/**
 * 脚本池变化的事件：1 创建，2 删除，3 更新。
 * 
 * @see com.ralsarex.toptea.sysmgr.script.ScriptManager
 */
public class ScriptEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * 删除一个不存在的脚本时 script 为 null，事件源便是变化的种类。
	 */
	public ScriptEvent(Script script, int type)
	{
		super(script != null ? (Object) script : new Integer(type));
	}
}
