/*
 * Orders configuration tree nodes by the objects they carry: MoInfo nodes come first, by ascending
 * sort index, then nodes holding any other object, then MetadataInfo nodes ordered by node text
 * through ChineseComparator.
 */
package com.ralsarex.toptea.sysmgr.cm;

import com.ralsarex.toptea.util.ChineseComparator;

import java.util.Comparator;

public class SortIndexComparator implements Comparator {
	final private Comparator c = new ChineseComparator();

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (this == obj)
			return true;
		return false;
	}

	public int compare(Object o1, Object o2) {
		Object userObj1 = ((ConfigTreeNode) o1).getUserObject();
		Object userObj2 = ((ConfigTreeNode) o2).getUserObject();
		if (userObj1 instanceof MoInfo && userObj2 instanceof MoInfo) {
			MoInfo mo1 = (MoInfo) userObj1;
			MoInfo mo2 = (MoInfo) userObj2;
			if (mo1.getSortIndex() > mo2.getSortIndex()) {
				return 1;
			} else if (mo1.getSortIndex() == mo2.getSortIndex()) {
				return 0;
			} else {
				return -1;
			}
		} else if (userObj1 instanceof MetadataInfo && userObj2 instanceof MetadataInfo) {
			// Compares the nodes' own toString text, not the metadata objects themselves.
			return c.compare(o1.toString(), o2.toString());
		} else if (userObj1 instanceof MetadataInfo) {
			return 1;
		} else if (userObj2 instanceof MetadataInfo || userObj1 instanceof MoInfo) {
			return -1;
		} else if (userObj2 instanceof MoInfo) {
			return 1;
		} else {
			return 0;
		}
	}

}
