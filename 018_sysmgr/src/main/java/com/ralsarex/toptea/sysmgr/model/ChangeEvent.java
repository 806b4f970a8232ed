/*
 * Type codes for row change events; getType returns ADD, REMOVE or UPDATE.
 */
package com.ralsarex.toptea.sysmgr.model;

public abstract interface ChangeEvent
{
	public static final int ADD = 0;
	public static final int REMOVE = 1;
	public static final int UPDATE = 2;

	public abstract int getType();
}
