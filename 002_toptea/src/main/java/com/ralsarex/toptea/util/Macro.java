/*
 * Serializable lookup that resolves a name to a string value.
 */
package com.ralsarex.toptea.util;

import java.io.Serializable;

public abstract interface Macro extends Serializable
{
  public abstract String getValue(String name);
}
