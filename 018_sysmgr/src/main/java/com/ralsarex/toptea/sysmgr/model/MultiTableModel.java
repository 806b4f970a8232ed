/*
 * Holds several TableModels under caller-chosen keys and forwards each row edit to the table named
 * by its key. getChangeEvents returns each table's diff under the same key, and each diff also
 * retakes that table's snapshot.
 */
package com.ralsarex.toptea.sysmgr.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiTableModel implements MultiKeyModel
{
	private String[] columnNames;
	/**
	 * The forwarding methods below rely on each TableModel's own key index, not on this value.
	 */
	private int pkIndex = -1;
	private Map multiTable = new HashMap();

	public MultiTableModel(String[] _columnNames, int _keyIndex)
	{
		this.columnNames = _columnNames;
		this.pkIndex = _keyIndex;
	}



	public int getPkIndex()
	{
		return pkIndex;
	}

	public void setPkIndex(int pkIndex)
	{
		this.pkIndex = pkIndex;
	}

	public void add(Object key, TableModel _model)
	{
		multiTable.put(key, _model);
	}

	/**
	 * An unknown key yields null, so every forwarding method needs the table to be registered with
	 * add first.
	 */
	private TableModel get(Object key)
	{
		return (TableModel) multiTable.get(key);
	}

	public void addRow(Object key, Row row)
	{
		get(key).addRow(row);
	}

	public void addOrUpdateRow(Object key, Row row)
	{
		get(key).addOrUpdate(row);
	}

	public void addOrUpdateRow(Object key, Row[] _rows)
	{
		get(key).addOrUpdate(_rows);

	}

	public void removeRow(Object key, Object rowKey)
	{
		get(key).removeRow(rowKey);
	}

	public int getRowIndex(Object tableKey, Object key)
	{
		return get(tableKey).getRowIndex(key);
	}

	public void updateCell(Object key, int rowIndex, int columnIndex,
			Object value)
	{
		get(key).updateCell(rowIndex, columnIndex, value);
	}

	/**
	 * Because each table retakes its snapshot here, a second call with no edits in between maps
	 * every key to an empty list.
	 */
	public Map getChangeEvents()
	{
		Map changeEvents = new HashMap();
		for (Iterator iter = multiTable.keySet().iterator(); iter.hasNext();)
		{
			Object key = iter.next();
			TableModel model = (TableModel) multiTable.get(key);
			changeEvents.put(key, model.getChangeEvents());

		}

		return changeEvents;
	}

}
