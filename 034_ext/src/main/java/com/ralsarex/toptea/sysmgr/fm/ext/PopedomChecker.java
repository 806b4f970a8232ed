/*
 * Contract supplying an array of ids and an int-valued check per id.
 */
package com.ralsarex.toptea.sysmgr.fm.ext;

public interface PopedomChecker {

	public String[] getMoId();

	public int check(String id);
}
