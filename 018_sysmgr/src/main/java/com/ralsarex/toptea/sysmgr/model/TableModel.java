/*
 * Holds rows of cells with one column as primary key, plus a cloned snapshot taken by init. Edits
 * go through addRow, addOrUpdate, removeRow and updateCell. getChangeEvents diffs the current rows
 * against the snapshot by key into update, remove and add events, then retakes the snapshot. init
 * must run before the first diff, because the snapshot starts as null.
 */
package com.ralsarex.toptea.sysmgr.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableModel implements Model, Cloneable
{
	private List rows = new ArrayList();
	private String[] columns;
	private int pkIndex = -1;

	/**
	 * Copy of the table as it stood at the last init or getChangeEvents.
	 */
	private TableModel snap;
	/**
	 * The rows list is kept, not copied, so the caller's changes to it count as edits.
	 */
	public TableModel(String[] columnNames, int keyIndex, List rows)
	{
		this.columns = columnNames;
		this.pkIndex = keyIndex;
		this.rows = rows;
	}

	public void init()
	{
		this.snap = ((TableModel) clone());
	}

	public List getChangeEvents()
	{
		List updates = new ArrayList();

		int rowsRemoved = 0;

		// The first pass walks the snapshot rows. A key still present yields an update event for
		// that snapshot index; a key that has vanished yields a remove event.
		for (int i = 0; i < this.snap.size(); i++)
		{
			Row snapRow = this.snap.getRow(i);
			Object key = snapRow.get(this.pkIndex);
			Row row = getRow(key);
			if (row != null)
			{
				RowUpdateEvent update = new RowUpdateEvent();
				update.setRownum(i);
				int j;
				// Only the snapshot row's columns are compared, so cells beyond its length in the
				// current row are never checked.
				for (j = 0; j < snapRow.size(); j++)
				{
					Object snapColumn = snapRow.get(j);
					Object column = row.get(j);
					// The comparison is null-safe: two nulls are equal, and a snapshot "a" against
					// a current null records null for that column.
					if (snapColumn == null ? column != null : !snapColumn.equals(column))
					{
						update.add(j, column);
					}
				}
				if (!update.isEmpty())
				{
					updates.add(update);
				}
			}
			else
			{
				RowRemoveEvent remove = new RowRemoveEvent(i);
				updates.add(remove);
				rowsRemoved++;
			}
		}

		// The add pass is skipped when the counts balance. For example, a snapshot of 3 rows with
		// 1 removed and 2 current rows gives 3 == 2 + 1.
		if (this.snap.size() != size() + rowsRemoved)
		{
			for (int i = 0; i < size(); i++)
			{
				Row row = getRow(i);
				Object key = row.get(this.pkIndex);
				Row snapRow = this.snap.getRow(key);
				if (snapRow == null)
				{
					RowAddEvent add = new RowAddEvent(row);
					updates.add(add);
				}
			}
		}

		// Retaking the snapshot here means each change is reported once; a repeat call with no
		// edits returns an empty list.
		updateSnap();

		return updates;
	}

	private void updateSnap()
	{
		this.snap = ((TableModel) clone());
	}

	public void setColumnNames(String[] names)
	{
		this.columns = names;
	}

	public String[] getColumnNames()
	{
		return this.columns;
	}

	/**
	 * The first column with that name wins; if no name matches, pkIndex stays unchanged.
	 */
	public void setPrimaryKey(String columnName)
	{
		for (int i = 0; i < this.columns.length; i++)
		{
			if (this.columns[i].equals(columnName))
			{
				this.pkIndex = i;
				break;
			}
		}
	}

	public void addRow(Row row)
	{
		this.rows.add(row);
	}

	public int getPkIndex()
	{
		return this.pkIndex;
	}

	public void setPkIndex(int index)
	{
		this.pkIndex = index;
	}

	public void removeRow(int rowIndex)
	{
		this.rows.remove(rowIndex);
	}

	/**
	 * A key that matches no row is ignored.
	 */
	public void removeRow(Object _key)
	{
		int index = getRowIndex(_key);
		if (index != -1)
			this.rows.remove(index);
	}

	public int size()
	{
		return this.rows.size();
	}

	public List getRows()
	{
		return this.rows;
	}

	public Row getRow(int rowIndex)
	{
		return (Row) this.rows.get(rowIndex);
	}

	public Row getRow(Object key)
	{
		int index = getRowIndex(key);
		if (index != -1)
		{
			return (Row) this.rows.get(index);
		}

		return null;
	}

	/**
	 * The row's own key cell decides the case: a matching row is replaced whole, otherwise the row
	 * is appended.
	 */
	public void addOrUpdate(Row _row)
	{
		Object key = _row.get(this.pkIndex);
		int index = getRowIndex(key);
		if (index != -1)
		{
			updateRow(index, _row);
		}
		else
		{
			addRow(_row);
		}
	}

	public void addOrUpdate(Row[] _rows)
	{
		for (int i = 0; i < _rows.length; i++)
		{
			Row _row = _rows[i];
			addOrUpdate(_row);
		}
	}

	public void addOrUpdate(List _rows)
	{
		for (int i = 0; i < _rows.size(); i++)
		{
			Row _row = (Row) _rows.get(i);
			addOrUpdate(_row);
		}
	}

	private boolean exists(Object _key)
	{
		if (getRowIndex(_key) == -1)
		{
			return false;
		}

		return true;
	}

	/**
	 * This is a linear scan that returns the first match, and a null key throws
	 * NullPointerException. Matching uses equals, so an Integer 1 does not match a Long 1.
	 */
	public int getRowIndex(Object _key)
	{
		for (int i = 0; i < this.rows.size(); i++)
		{
			Row row = (Row) this.rows.get(i);
			Object key = row.get(this.pkIndex);
			if (_key.equals(key))
			{
				return i;
			}
		}

		return -1;
	}

	public void updateRow(int rowIndex, Row row)
	{
		this.rows.set(rowIndex, row);
	}

	public void updateCell(int rowIndex, int columnIndex, Object value)
	{
		Row row = getRow(rowIndex);
		row.set(columnIndex, value);
	}

	/**
	 * Clones the column names and every Row, so the snapshot shares no lists with the live table,
	 * though cell objects stay shared.
	 */
	public Object clone()
	{
		String[] _columns = new String[this.columns.length];
		System.arraycopy(this.columns, 0, _columns, 0, this.columns.length);

		List _rows = new ArrayList();
		for (Iterator iter = this.rows.iterator(); iter.hasNext();)
		{
			Row row = (Row) iter.next();
			_rows.add(row.clone());
		}

		int _pkIndex = this.pkIndex;

		return new TableModel(_columns, _pkIndex, _rows);
	}
}
