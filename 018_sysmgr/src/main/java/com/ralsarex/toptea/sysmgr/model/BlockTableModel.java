/*
 * Collects pending changes as key/value pairs. getChangedTable hands back a copy and empties the
 * map, so each change is reported once; a repeated key keeps only its latest value.
 */
package com.ralsarex.toptea.sysmgr.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlockTableModel
{
	protected Map changedTable = new HashMap();

	public void setChangedTable(String key, Object value)
	{
		this.changedTable.put(key, value);
	}



	public Map getChangedTable()
	{
		Map cloneMap = new HashMap();

		for (Iterator it = this.changedTable.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			Object value = this.changedTable.get(key);

			cloneMap.put(key, value);
		}

		cleanChangedTable();

		return cloneMap;
	}

	private void cleanChangedTable()
	{
		this.changedTable.clear();
	}
}
