/*
 * Declares a map contract keyed by primitive int rather than by an object, with Object values and
 * the same operations as java.util.Map, so callers need not box keys; the nested Entry type gives
 * an int key and a replaceable value.
 */
package com.ralsarex.toptea.util;

import java.util.Collection;
import java.util.Set;

public abstract interface IntMap
{
  public abstract int size();
  
  public abstract boolean isEmpty();
  
  public abstract boolean containsKey(int key);
  
  public abstract boolean containsValue(Object value);
  
  public abstract Object get(int key);
  
  public abstract Object put(int key, Object value);
  
  public abstract Object remove(int key);
  
  public abstract void putAll(IntMap map);
  
  public abstract void clear();
  
  public abstract Collection values();
  
  public abstract Set entrySet();
  
  public abstract boolean equals(Object obj);
  
  public abstract int hashCode();
  
  public static abstract interface Entry
  {
    public abstract int getKey();
    
    public abstract Object getValue();
    
    public abstract Object setValue(Object value);
    
    public abstract boolean equals(Object obj);
    
    public abstract int hashCode();
  }
}
