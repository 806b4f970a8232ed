/*
 * Resolves a macro name to its string value, and instances are serializable.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import java.io.Serializable;

/**
 * 定义一种宏的形式
 * 
 */

public interface Macro extends Serializable
{
	public String getValue(String name);
}
