/*
 * Combines several Macro resolvers into one. getValue answers from the newest resolver that gives
 * a non-null value, and returns null when none does or the list is empty.
 */
package com.ralsarex.toptea.sysmgr.util;

import java.util.ArrayList;

/**
 * 多种情景配置信息模版处理引擎的集合对象。<p>
 *
 * @Description: com.ralsarex.toptea.sysmgr.util
 * 
 */
public final class MultiMacro implements Macro
{

	private ArrayList macroList = new ArrayList();

	public String getValue(String expr)
	{
		String value;
		// 后加入的引擎优先
		for (int i = macroList.size(); --i >= 0;)
		{
			value = ((Macro) macroList.get(i)).getValue(expr);
			if (value != null)
				return value;
		}
		return null;
	}

	public void add(Macro macro)
	{
		macroList.add(macro);
	}

	public int size()
	{
		return macroList.size();
	}

	public Macro get(int at)
	{
		return (Macro) macroList.get(at);
	}

	public void clear()
	{
		macroList.clear();
	}

	public void remove(int i)
	{
		macroList.remove(i);
	}

	public void remove(Macro macro)
	{
		// Removes only the first entry equal to macro.
		macroList.remove(macro);
	}

}
