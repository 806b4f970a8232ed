package com.ralsarex.toptea.sysmgr.actionmgmt.util;

import java.util.Collection;
import java.util.Set;

/**
 * 
 */
public interface IntMap
{
	/**
	 * Returns the number of key-value mappings in this map.
	 * 
	 * @return The number of key-value mappings in this map.
	 * 
	 */
	public int size();

	/**
	 * Returns <tt>true</tt> if this map contains no key-value mappings.
	 * 
	 * @return <tt>true</tt> if this map contains no key-value mappings.
	 */
	public boolean isEmpty();

	/**
	 * Returns <tt>true</tt> if this map contains a mapping for the specified
	 * key.
	 * 
	 * @param key key whose presence in this map is to be tested.
	 * @return <tt>true</tt> if this map contains a mapping for the specified
	 *         key.
	 */
	public boolean containsKey(int key);

	/**
	 * Returns <tt>true</tt> if this map maps one or more keys to the specified
	 * value.
	 * 
	 * @param value value whose presence in this map is to be tested.
	 * @return <tt>true</tt> if this map maps one or more keys to the specified
	 *         value.
	 */
	public boolean containsValue(Object value);

	/**
	 * Returns the value to which this map maps the specified key. Returns
	 * <tt>null</tt> if the map contains no mapping for this key.
	 * 
	 * 
	 * @param key key whose associated value is to be returned.
	 * @return the value to which this map maps the specified key.
	 * 
	 * @see #containsKey(int)
	 */
	public Object get(int key);

	/**
	 * 关联指定的值到映射中的指定关键字。如果映射先前包含过该关键字映射，旧的值就被替换。
	 * 
	 * @param key key with which the specified value is to be associated.
	 * @param value value to be associated with the specified key.
	 * @return previous value associated with specified key, or <tt>null</tt>
	 *         if there was no mapping for key. A <tt>null</tt> return can also
	 *         indicate that the map previously associated <tt>null</tt> with
	 *         the specified key, if the implementation supports null values.
	 * 
	 * @see #containsKey(int)
	 */
	public Object put(int key, Object value);

	/**
	 * Removes the mapping for this key from this map if present.
	 * 
	 * @param key key whose mapping is to be removed from the map.
	 * @return previous value associated with specified key, or <tt>null</tt>
	 *         if there was no mapping for key. A <tt>null</tt> return can also
	 *         indicate that the map previously associated <tt>null</tt> with
	 *         the specified key, if the implementation supports null values.
	 */
	public Object remove(int key);

	/**
	 * 从指定的映射中拷贝所有映射到当期的映射。
	 * 
	 * @param map Mappings to be stored in this map.
	 * 
	 */
	public void putAll(IntMap map);

	/**
	 * Removes all mappings from this map.
	 * 
	 */
	public void clear();

	/**
	 * Returns the a collection view of the values contained in this map.
	 * 
	 * @return a collection view of the values contained in this map.
	 * 
	 */
	public Collection values();

	/**
	 * Returns the a collection view of the mappings contained in this map.
	 * 
	 * @return a collection view of the mappings contained in this map.
	 */
	public Set entrySet();

	/**
	 * Compares the specified object with this map for equality. Returns
	 * <tt>true</tt> if the given object is also a map and the two Maps
	 * represent the same mappings. More formally, two maps
	 * <tt>t1<tt> and
	 * <tt>t2<tt> represent the same mappings if
	 * <tt>t1.entrySet().equals(t2.entrySet())</tt>. This ensures that the
	 * <tt>equals</tt> method works properly across different implementations of
	 * the <tt>Map</tt> interface.
	 * 
	 * @param o object to be compared for equality with this map.
	 * @return <tt>true</tt> if the specified object is equal to this map.
	 */
	public boolean equals(Object o);

	/**
	 * Returns the hash code value for this map. The hash code of a map is
	 * defined to be the sum of the hashCodes of each entry in the map's
	 * <tt>entrySet</tt> view. This ensures that <tt>m1.equals(m2)</tt>
	 * implies that <tt>m1.hashCode()==m2.hashCode()</tt> for any two maps
	 * <tt>m1<tt> and
	 * <tt>m2<tt>, as required by the general contract of
	 * {@link Object#hashCode}.
	 * <p>
	 * 
	 * 
	 * @return the hash code value for this map.
	 * 
	 * @see Map.Entry#hashCode()
	 * @see java.lang.Object#hashCode()
	 * @see Object#equals(Object)
	 * @see #equals(Object)
	 */
	public int hashCode();

	/**
	 * 代表一个不同键值对映射的表达式。<tt>Set.entrySet()</tt>方法返回这种类型对象。
	 * 
	 */
	public interface Entry
	{
		/**
		 * Returns the key corresponding to this entry.
		 * 
		 * @return the key corresponding to this entry.
		 */
		public int getKey();

		/**
		 * Returns the value corresponding to this entry. If the mapping has
		 * been removed from the backing map (by the <tt>remove</tt> operation
		 * on a map given by the <tt>Map.entrySet().remove</tt>
		 * <tt>Map.entrySet().iterator().remove</tt> operations), the results of
		 * this call are undefined.
		 * 
		 * @return the value corresponding to this entry.
		 * 
		 * @throws IllegalStateException if the implementation has detected that
		 *           the backing map has been modified through the
		 *           <tt>iterator</tt>.
		 */
		public Object getValue();

		/**
		 * Replaces the value corresponding to this entry with the specified
		 * value. (Effects of this operation are undefined if the backing map
		 * has been modified through the <tt>iterator</tt>).
		 * 
		 * @param value New value to be stored in this entry.
		 * @return old value corresponding to the entry.
		 * 
		 */
		public Object setValue(Object value);

		/**
		 * Compares the specified object with this entry for equality. Returns
		 * <tt>true</tt> if the given object is also a map entry and the two
		 * entries represent the same value. More formally, these two entries
		 * are equal if <tt>(key==null ? e.getKey()==null : key.equals(e.getKey()))
		 * && (value==null ? e.getValue()==null :
		 * value.equals(e.getValue()))</tt>.
		 * This ensures that the <tt>equals</tt> method works properly across
		 * different implementations of the <tt>Map.Entry<tt>
		 * interface.
		 * 
		 * 
		 * @param o Object to be compared for equality with this map entry.
		 * @return <tt>true</tt> if the specified object is equal to this map
		 *         entry.
		 */
		public boolean equals(Object o);

		/**
		 * <p>
		 * Returns the hash code value for this map entry. The hash code of a
		 * map entry
		 * <tt>e</tt> is defined to be:
		 * 
		 * <pre>
		 * e.getKey() == null ? 0 : e.getKey().hashCode()
		 *           &circ; (e.getValue()==null ? 0 : e.getValue().hashCode())
		 * </pre>
		 * 
		 * <p>
		 * This ensures that <tt>e1.equals(e2)</tt> implies that
		 * <tt>e1.hashCode()==e2.hashCode()</tt> for any two Entries
		 * <tt>e1</tt> and
		 * <tt>e2<tt>, as required by the general contract of
		 * {@link Object#hashCode()}.
		 * <p>
		 * 
		 * @return the hash code value for this map entry.
		 * 
		 * @see #equals(Object)
		 */
		public int hashCode();
	}
}
