/*
 * Listener that records changes in its own BlockTableModel. getChangedTable resets the inherited
 * counter, which the constructor starts at 25, then drains and returns the pending changes.
 */
package com.ralsarex.toptea.sysmgr.model;

import com.ralsarex.toptea.sysmgr.event.impl.LifeCycleListener;

import java.util.Map;

public abstract class BlockTableModelListener extends LifeCycleListener
{
	protected BlockTableModel blockTableModel;

	public BlockTableModelListener()
	{
		this.counter = 25;

		this.blockTableModel = new BlockTableModel();
	}

	protected void setChangedTable(String key, Object value)
	{
		this.blockTableModel.setChangedTable(key, value);
	}

	public Map getChangedTable()
	{
		resetCounter();

		return this.blockTableModel.getChangedTable();
	}
}
