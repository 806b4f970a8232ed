/*
 * Holds one row as an ordered list of cell values, addressed by column position like a ResultSet.
 * TableModel reads the key cell at its key index and compares rows cell by cell.
 */
package com.ralsarex.toptea.sysmgr.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Row implements Cloneable
{
	// 栏位，like ResultSet
	private List cells;

	public Row()
	{
		this.cells = new ArrayList();
	}

	/**
	 * The given list is kept as is, so later changes to it show up in this row.
	 */
	public Row(List _values)
	{
		this.cells = _values;
	}

	public void add(Object _object)
	{
		this.cells.add(_object);
	}

	public List getCells()
	{
		return cells;
	}

	public void setCells(List cells)
	{
		this.cells = cells;
	}

	public void set(int index, Object value)
	{
		this.cells.set(index, value);
	}

	public Object get(int index)
	{
		return this.cells.get(index);
	}

	public int size()
	{
		return this.cells.size();
	}

	/**
	 * Copies the list but shares the cell objects, so a snapshot notices set() replacing a cell
	 * but not a change made inside a cell object.
	 */
	public Object clone()
	{
		List _values = new ArrayList();
		for (Iterator iter = this.cells.iterator(); iter.hasNext();)
			_values.add(iter.next());
		
		return new Row(_values);
	}

	public String toString()
	{
		return new ToStringBuilder(this).append("cells", this.cells)
				.toString();
	}
}
