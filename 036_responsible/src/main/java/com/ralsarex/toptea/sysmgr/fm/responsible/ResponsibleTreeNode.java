/*
 * Swing tree node carrying a short node id, the ids on its path and a ResponsibleInfo; the tree
 * model resolves paths by calling getChildById at each level.
 */
package com.ralsarex.toptea.sysmgr.fm.responsible;

import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

public class ResponsibleTreeNode extends DefaultMutableTreeNode {
	private short nodePath[];// 该节点在树中的路径，一个数组(里面存放的是他的父节点的nodeid)
	private ResponsibleInfo responsible;
	private short nodeId;

	public short getNodeId() {
		return nodeId;
	}

	public void setNodeId(short id) {
		this.nodeId = id;
	}

	/**
	 * Scans the children linearly and returns the first whose id matches; returns null when the
	 * node has no children or none match.
	 */
	public ResponsibleTreeNode getChildById(short id) {
		if (this.children == null)
			return null;
		Iterator iter = this.children.iterator();
		ResponsibleTreeNode item;
		while (iter.hasNext()) {
			item = (ResponsibleTreeNode) iter.next();
			if (item != null && item.getNodeId() == id) {
				return item;
			}
		}
		return null;
	}

	public short[] getNodePath() {
		return nodePath;
	}

	public void setNodePath(short[] nodePath) {
		this.nodePath = nodePath;
	}

	public ResponsibleInfo getResponsible() {
		return responsible;
	}

	public void setResponsible(ResponsibleInfo responsible) {
		this.responsible = responsible;
	}

}
