/*
 * REMOVE event naming a row by its position in the old snapshot, not in the current rows.
 */
package com.ralsarex.toptea.sysmgr.model;

public class RowRemoveEvent implements ChangeEvent
{
	private int type = REMOVE;
	private int rownum;

	public RowRemoveEvent(int _rownum)
	{
		this.rownum = _rownum;
	}

	public int getRownum()
	{
		return rownum;
	}

	public void setRownum(int rownum)
	{
		this.rownum = rownum;
	}

	public int getType()
	{
		return this.type;
	}
}
