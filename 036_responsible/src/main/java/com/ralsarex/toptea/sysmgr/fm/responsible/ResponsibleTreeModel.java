/*
 * Swing tree model whose lookup walks a path of node ids from the root, one child per id, while
 * holding the root's lock; an empty path yields the root and an unmatched id yields null.
 */
package com.ralsarex.toptea.sysmgr.fm.responsible;

import javax.swing.tree.DefaultTreeModel;

public class ResponsibleTreeModel extends DefaultTreeModel {
	public ResponsibleTreeModel(ResponsibleTreeNode root) {
		super(root);
	}

	public ResponsibleTreeNode getNodeByPath(short[] path) {
		synchronized (root) {
			ResponsibleTreeNode node = (ResponsibleTreeNode) root;
			for (int i = 0; i < path.length; i++) {
				node = node.getChildById(path[i]);
				if (node == null) {
					return null;
				}
			}
			return node;
		}
	}

}
