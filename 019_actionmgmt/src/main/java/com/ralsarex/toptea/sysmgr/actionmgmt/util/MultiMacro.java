/*
 * Chains several macros and answers a name from the newest one that has a value for it.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import java.util.ArrayList;

/**
 * 复合的宏实现
 * 
 */
public final class MultiMacro implements Macro
{
	private ArrayList macroList = new ArrayList();

	public MultiMacro()
	{
	}

	public String getValue(String macroname)
	{
		// Walking from the end lets a macro added later override earlier ones; null means no macro
		// knows the name, which includes an empty list.
		for(int i = macroList.size(); --i >= 0;)
		{
			Macro macro = (Macro) macroList.get(i);
			String value = macro.getValue(macroname);
			if(value != null)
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
		macroList.remove(macro);
	}
}
