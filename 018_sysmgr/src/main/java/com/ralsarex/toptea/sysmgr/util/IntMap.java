/*
 * Mirrors the java.util.Map contract with primitive int keys, including a nested Entry whose
 * getKey returns an int.
 */
package com.ralsarex.toptea.sysmgr.util;

import java.util.Collection;
import java.util.Set;

/**
 * 以int为键的Map对象。<p>
 * 
 */
public interface IntMap
{

	int size();

	boolean isEmpty();

	boolean containsKey(int key);

	boolean containsValue(Object value);

	Object get(int key);

	Object put(int key, Object value);

	Object remove(int key);

	void putAll(IntMap t);

	void clear();

	Collection values();

	Set entrySet();

	public interface Entry
	{

		int getKey();

		Object getValue();

		Object setValue(Object value);

		boolean equals(Object o);

		int hashCode();
	}

	boolean equals(Object o);

	int hashCode();
}
