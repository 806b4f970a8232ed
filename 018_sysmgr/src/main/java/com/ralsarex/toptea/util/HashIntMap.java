package com.ralsarex.toptea.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 以HashMap实现的IntMap。
 */
public class HashIntMap implements IntMap {
	private HashMap map = new HashMap();

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public boolean containsKey(int key) {
		return map.containsKey(new Integer(key));
	}

	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	public Object get(int key) {
		return map.get(new Integer(key));
	}

	public Object put(int key, Object value) {
		return map.put(new Integer(key), value);
	}

	public Object remove(int key) {
		return map.remove(new Integer(key));
	}

	public void putAll(IntMap t) {
		for (Iterator it = t.entrySet().iterator(); it.hasNext();) {
			IntMap.Entry e = (IntMap.Entry) it.next();
			put(e.getKey(), e.getValue());
		}
	}

	public void clear() {
		map.clear();
	}

	public Collection values() {
		return map.values();
	}

	/**
	 * 返回IntMap.Entry的集合，修改Entry的值即修改本Map。
	 */
	public Set entrySet() {
		Set set = new HashSet();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			final Map.Entry e = (Map.Entry) it.next();
			set.add(new IntMap.Entry() {
				public int getKey() {
					return ((Integer) e.getKey()).intValue();
				}

				public Object getValue() {
					return e.getValue();
				}

				public Object setValue(Object value) {
					return e.setValue(value);
				}

				public boolean equals(Object o) {
					return o instanceof IntMap.Entry && ((IntMap.Entry) o).getKey() == getKey()
							&& eq(getValue(), ((IntMap.Entry) o).getValue());
				}

				public int hashCode() {
					return e.hashCode();
				}
			});
		}
		return set;
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public boolean equals(Object o) {
		if (!(o instanceof IntMap)) {
			return false;
		}
		return entrySet().equals(((IntMap) o).entrySet());
	}

	public int hashCode() {
		return map.hashCode();
	}
}
