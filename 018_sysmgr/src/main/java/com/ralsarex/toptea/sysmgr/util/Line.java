/*
 * A growable row of values backed by an Object array with a separate logical size. add and addAll
 * grow the array when it is full. clear only resets the size. get and setValue check indexes
 * against size, not capacity. standard moves the values into new column positions.
 */
package com.ralsarex.toptea.sysmgr.util;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * 数据表中的一行记录。<p>
 * 
 */
public class Line implements Serializable, Cloneable
{

	private int size;

	private Object[] values;

	/**
	 * Adopts the caller's array without copying, so later writes to it show through.
	 */
	public Line(Object[] obj)
	{
		values = obj;
		size = obj.length;
	}

	public Line(Object[] obj, int size)
	{
		if (size > obj.length)
		{
			throw new IndexOutOfBoundsException(String.valueOf(size) + ">" + obj.length);
		}
		values = obj;
		this.size = size;
	}

	public Line()
	{
		size = 0;
		values = new Object[5];
	}

	public int getSize()
	{
		return size;
	}

	public void add(Object obj)
	{
		if (size < values.length)
		{
			values[size] = obj;
			size++;
		}
		else
		{ // 本身容量调整
			// Growth is half again plus one: capacity 5 becomes 5*3/2+1 = 8, then 13.
			Object[] _values = new Object[values.length * 3 / 2 + 1];
			System.arraycopy(values, 0, _values, 0, size);
			values = _values;
			values[size] = obj;
			size++;
		}
	}

	public void addAll(Object[] obj)
	{
		if ((size + obj.length) > values.length)
		{
			// If that is still too small, the exact length is used: size 4 and capacity 5 plus 10
			// items gives 14 rather than 8.
			int l = values.length * 3 / 2 + 1;
			if ((size + obj.length) > l)
			{
				l = size + obj.length;
			}
			Object[] _values = new Object[l];
			System.arraycopy(values, 0, _values, 0, size);
			values = _values;
			System.arraycopy(obj, 0, values, size, obj.length);
			size += obj.length;
		}
		else
		{
			System.arraycopy(obj, 0, values, size, obj.length);
			size += obj.length;
		}
	}

	public void clear()
	{
		// Old references stay in the array until later adds overwrite them.
		size = 0;
	}

	public boolean isEmpty()
	{
		if (size == 0)
			return true;
		return false;
	}

	public Object[] toArray(Object[] a)
	{
		if (a.length < size)
			// Make a new array of a's runtime type, but my contents:
			a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
		System.arraycopy(values, 0, a, 0, size);
		if (a.length > size)
			a[size] = null;
		return a;
	}

	/**
	 * 把数据项流转换成标准模式。
	 * 
	 * @param size
	 *            新的数据项个数。
	 * @param indexs
	 *            每个数据项在新位置中的下标，小于零则丢弃。
	 */
	public void standard(int size, int[] indexs)
	{
		// Value i moves to index indexs[i]. With indexs {2, -1, 0} and size 3, values a,b,c become
		// c,null,a.
		Object[] _values = new Object[Math.max(this.size, size)];
		for (int i = 0; i < indexs.length; i++)
		{
			if (indexs[i] >= 0)
				_values[indexs[i]] = values[i];
		}
		values = _values;
		this.size = size;
	}

	public Object get(int i)
	{
		if (i < size)
			return values[i];
		throw new IndexOutOfBoundsException(String.valueOf(i) + ">=" + size);
	}

	public void update(Line line)
	{
		size = line.size;
		for (int i = 0; i < size; i++)
		{
			// Keeps the current value wherever line holds null.
			values[i] = line.values[i] == null ? values[i] : line.values[i];
		}
	}

	public Object clone() throws CloneNotSupportedException
	{
		// The copy gets its own array of the same capacity, so later adds or setValue on one row
		// do not touch the other; the values themselves are shared.
		Line l = (Line) super.clone();
		l.values = new Object[values.length];
		System.arraycopy(values, 0, l.values, 0, size);
		return l;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i++)
		{
			sb.append(values[i]).append(";");
		}
		return sb.toString();
	}

	public boolean setValue(int column, Object value)
	{
		if (column >= 0 && column < size)
		{
			values[column] = value;
			return true;
		}
		else
		{
			return false;
		}
	}
}
