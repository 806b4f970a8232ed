/*
 * Tree model over ConfigTreeNode that finds a node by a path of short ids, walking down one level
 * at a time from the root.
 */
package com.ralsarex.toptea.sysmgr.cm;

import javax.swing.tree.DefaultTreeModel;

public class ConfigTreeModel extends DefaultTreeModel {
	/**
	 * 构造方法。&lt;br&gt;
	 * 
	 * @param root
	 *            配置树根节点。
	 */
	public ConfigTreeModel(ConfigTreeNode root) {
		super(root);
	}

	/**
	 * 返回指定ID路径的树节点，如果节点不存在则返回null。&lt;br&gt;
	 * 
	 * @param path
	 *            树节点路径。
	 * @return 配置树节点。
	 */
	public ConfigTreeNode getNodeByPath(short[] path) {
		ConfigTreeNode node = (ConfigTreeNode) root;
		// An empty path returns the root itself. The first id with no matching child ends the walk
		// with null.
		for (int i = 0; i < path.length; i++) {
			node = node.getChildById(path[i]);
			if (node == null)
				return null;
		}
		return node;
	}
}
