/*
 * ADD event carrying the live Row whose key was absent from the snapshot during a TableModel diff.
 */
package com.ralsarex.toptea.sysmgr.model;

public class RowAddEvent implements ChangeEvent
{
	private int type = ADD;
	private Row row;

	public RowAddEvent(Row _row)
	{
		this.row = _row;
	}

	public Row getRow()
	{
		return row;
	}

	public void setRow(Row row)
	{
		this.row = row;
	}

	public int getType()
	{
		return this.type;
	}
}
