/*
 * Listener over one TableModel. getChangeEvents resets the inherited counter, then returns the
 * table's diff, which retakes the table's snapshot.
 */
package com.ralsarex.toptea.sysmgr.model;

import com.ralsarex.toptea.sysmgr.event.impl.LifeCycleListener;

import java.util.List;

public abstract class TableModelListener extends LifeCycleListener
{
	protected TableModel tableModel;

	public TableModel getTableModel()
	{
		return this.tableModel;
	}

	public void setTableModel(TableModel tableModel)
	{
		this.tableModel = tableModel;
	}

	/**
	 * setTableModel must be called first, since tableModel starts as null.
	 */
	public List getChangeEvents()
	{
		resetCounter();

		return this.tableModel.getChangeEvents();
	}
}
