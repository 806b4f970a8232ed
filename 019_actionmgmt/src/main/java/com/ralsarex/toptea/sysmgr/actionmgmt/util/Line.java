/*
 * Holds one row of column values in a growable array, where size counts the valid leading slots
 * and may be less than the array length. Rows grow through add and addAll, are reshaped by
 * standard and merged by update. printLine joins the values with "@", and toString puts ";" after
 * each one.
 */
package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * 一行数据
 * 
 */
public class Line implements Serializable, Cloneable
{
	// 数据保存数组
	private Object[] values;
	// 有效数据列数
	private int size;

	private static final String SEPARATOR = "@";

	/**
	 * Constructor for Line.
	 * 
	 * @param columnData
	 */
	public Line(Object[] columnData)
	{
		// The given array itself becomes the backing store, so later writes to it show in the row.
		values = columnData;
		size = columnData.length;
	}

	public Line(Object[] columnData, int columnSize)
	{
		if(columnSize > columnData.length)
			throw new IndexOutOfBoundsException(columnSize + ">"
					+ columnData.length);
		values = columnData;
		size = columnSize;
	}

	public Line()
	{
		size = 0;
		values = new Object[5];
	}

	/**
	 * Returns the size.
	 * 
	 * @return int
	 */
	public int getSize()
	{
		return size;
	}

	/**
	 * 加入数据
	 * 
	 * @param o
	 */
	public void add(Object o)
	{
		if(size < values.length)
		{
			values[size] = o;
			size++;
		}
		else
		{
			// Capacity grows as length*3/2+1, so the default 5 slots become 8, then 13.
			Object[] newvalues = new Object[values.length * 3 / 2 + 1];
			System.arraycopy(values, 0, newvalues, 0, size);
			values = newvalues;
			values[size] = o;
			size++;
		}
	}

	public void addAll(Object[] objects)
	{
		if(size + objects.length > values.length)
		{
			// When one growth step is too small, the exact length needed is used: with 5 of 5
			// slots used and 10 added, 8 falls short, so 15.
			int len = values.length * 3 / 2 + 1;
			if(size + objects.length > len)
				len = size + objects.length;
			Object[] newvalues = new Object[len];
			System.arraycopy(values, 0, newvalues, 0, size);
			values = newvalues;
			System.arraycopy(objects, 0, values, size, objects.length);
			size += objects.length;
		}
		else
		{
			System.arraycopy(objects, 0, values, size, objects.length);
			size += objects.length;
		}
	}

	public void clear()
	{
		// Only the count is reset, and the old references stay in the array until they are
		// overwritten.
		size = 0;
	}

	public boolean isEmpty()
	{
		if(size == 0)
			return true;
		return false;
	}

	/**
	 * Returns the result
	 * 
	 * @param os
	 * @return Object[]
	 */
	public Object[] toArray(Object[] os)
	{
		if(os.length < size)
		{
			Class type = os.getClass().getComponentType();
			os = (Object[]) Array.newInstance(type, size);
		}
		System.arraycopy(values, 0, os, 0, size);
		// As in Collection.toArray, the slot after the last value is set to null when the given
		// array is larger.
		if(os.length > size)
			os[size] = null;
		return os;
	}

	/**
	 * 重新设置一行的列长度并按索引数组重建数据
	 * 
	 * @param newsize
	 * @param indices
	 */
	public void standard(int newsize, int[] indices)
	{
		// indices[i] is the new column of old column i, and a negative entry drops that column:
		// with a, b, c and indices {2, -1, 0} the row becomes c, null, a. Each index must be below
		// the larger of the old size and newsize.
		Object[] oldvalues = new Object[Math.max(size, newsize)];
		for(int i = 0; i < indices.length; i++)
		{
			if(indices[i] >= 0)
			{
				oldvalues[indices[i]] = values[i];
			}
		}
		values = oldvalues;
		size = newsize;
	}

	/**
	 * Returns the value.
	 * 
	 * @param i
	 * @return Object
	 */
	public Object get(int i)
	{
		if(i < size)
			return values[i];
		else
			throw new IndexOutOfBoundsException(i + ">=" + size);

	}

	/**
	 * update this line by the line given.
	 * 
	 * @param line
	 */
	public void update(Line line)
	{
		if(line.size > values.length)
		{
			Object[] newvalues = new Object[line.size];
			System.arraycopy(values, 0, newvalues, 0, size);
			values = newvalues;
		}
		size = line.size;
		for(int i = 0; i < size; i++)
		{
			// A null in the given row keeps the current value, so updating a, b, c with x, null
			// gives x, b with size 2.
			values[i] = line.values[i] == null ? values[i] : line.values[i];
		}
	}

	/**
	 * clone this to new line.
	 *
	 * @return Object
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException
	{
		Line dataLine = (Line) super.clone();
		dataLine.values = new Object[this.values.length];
		System.arraycopy(values, 0, dataLine.values, 0, this.size);
		return dataLine;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < this.size; i++)
		{
			sb.append(this.values[i]).append(";");
		}
		return sb.toString();
	}

	/**
	 * set the column(in Line) value
	 * 
	 * @param column
	 * @param value
	 * @return
	 */
	public boolean setValue(int column, Object value)
	{
		if(column < 0 || column >= this.size)
		{
			return false;
		}
		this.values[column] = value;
		return true;
	}

	/**
	 * 格式化一行
	 * 
	 * @return
	 */
	public String printLine()
	{
		StringBuffer lineBuf = new StringBuffer();
		for(int i = 0; i < size; i++)
		{
			if(i > 0)
			{
				lineBuf.append(SEPARATOR);
			}
			lineBuf.append(values[i]);
		}
		return lineBuf.toString();
	}

}
