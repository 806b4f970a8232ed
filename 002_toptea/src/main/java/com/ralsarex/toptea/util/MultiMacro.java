/*
 * Chains any number of Macro lookups, kept in an ArrayList in the order they were added; add,
 * remove and clear edit that chain and getValue walks it, returning null when no macro answers or
 * the list is empty.
 */
package com.ralsarex.toptea.util;

import java.util.ArrayList;

public final class MultiMacro implements Macro
{
  private ArrayList macroList;
  
  public MultiMacro()
  {
    this.macroList = new ArrayList();
  }
  
  /** Asks the macros from the last added to the first; the first non-null value wins. */
  public String getValue(String name)
  {
    // Pre-decrement runs i from size-1 down to 0; with an empty list the loop body never runs.
    for (int i = this.macroList.size(); --i >= 0;)
    {
      String value = ((Macro)this.macroList.get(i)).getValue(name);
      if (value != null) {
        return value;
      }
    }
    return null;
  }
  
  public void add(Macro macro)
  {
    this.macroList.add(macro);
  }
  
  public int size()
  {
    return this.macroList.size();
  }
  
  public Macro get(int index)
  {
    return (Macro)this.macroList.get(index);
  }
  
  public void clear()
  {
    this.macroList.clear();
  }
  
  public void remove(int index)
  {
    this.macroList.remove(index);
  }
  
  public void remove(Macro macro)
  {
    this.macroList.remove(macro);
  }
}
