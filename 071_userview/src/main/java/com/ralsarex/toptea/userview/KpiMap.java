/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralsarex.toptea.userview;

public class KpiMap {
}
