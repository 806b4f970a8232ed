/*
 * Source of a list of pending change events, as produced by TableModel.
 */
package com.ralsarex.toptea.sysmgr.model;

import java.util.List;

public interface Model
{
	public abstract List getChangeEvents();

}
