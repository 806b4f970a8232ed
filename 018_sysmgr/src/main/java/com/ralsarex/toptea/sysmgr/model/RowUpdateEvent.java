/*
 * UPDATE event for one snapshot row, mapping each changed column index to its new value.
 */
package com.ralsarex.toptea.sysmgr.model;

import java.util.HashMap;
import java.util.Map;

public class RowUpdateEvent implements ChangeEvent
{
	private int type = UPDATE;
	// 行号
	private int rownum;
	private Map updates;

	/**
	 * The map is created on the first add; adding the same column again overwrites its earlier
	 * value.
	 */
	public void add(int columnIndex, Object _value)
	{
		if (this.updates == null) {
			this.updates = new HashMap();
		}
		this.updates.put(new Integer(columnIndex), _value);
	}

	/**
	 * Also true after setUpdates with null or an empty map; TableModel uses this check to drop
	 * rows that have no differences.
	 */
	public boolean isEmpty()
	{
		if ((this.updates == null) || (this.updates.size() == 0)) {
			return true;
		}
		return false;
	}

	public int getRownum()
	{
		return rownum;
	}

	public void setRownum(int rownum)
	{
		this.rownum = rownum;
	}

	public Map getUpdates()
	{
		return updates;
	}

	public void setUpdates(Map updates)
	{
		this.updates = updates;
	}

	public int getType()
	{
		return this.type;
	}
}
