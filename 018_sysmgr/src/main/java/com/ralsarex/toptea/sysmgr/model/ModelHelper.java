/*
 * Builds a TableModel and calls init, so the snapshot that getChangeEvents compares against exists
 * from the start.
 */
package com.ralsarex.toptea.sysmgr.model;

import java.util.List;

public class ModelHelper
{
	public static TableModel createTableModel(String[] columnNames,
			int keyIndex, List rows)
	{
		TableModel table = new TableModel(columnNames, keyIndex, rows);
		table.init();
		return table;
	}
}
