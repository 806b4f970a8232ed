/*
 * Presents a GroupInfoNode tree to Swing through the TreeModel interface, with groups as inner
 * nodes and UserGroupMappingRow objects as leaves. getChild serves children in name order by
 * sorting the parent's child list in place with the shared comparator before indexing into it, so
 * the order is stored in the nodes themselves. getIndexOfChild reads that same list without
 * sorting it, so its answers match getChild's indices once getChild has sorted that parent.
 */
package com.ralsarex.toptea.auc.domain.impl;

import com.ralsarex.toptea.auc.Organization;
import com.ralsarex.toptea.util.ChineseComparator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class GroupTreeModel implements Serializable,TreeModel{
	private static final long serialVersionUID = 3258412845879408946L;
	protected EventListenerList listenerList = new EventListenerList();
	private com.ralsarex.toptea.auc.domain.impl.GroupInfoNode rootNode = null;
	/**
	 * Compares the toString text of two nodes with ChineseComparator; for a GroupInfoNode that
	 * text is the group name, so children sort by name.
	 */
	private static final Comparator c = new Comparator(){
			private final Comparator c = new ChineseComparator();
			public boolean equals(Object obj) {return false;}
			public int compare(Object o1,Object o2) {
				return c.compare(o1.toString(), o2.toString());
			}
		};

	/**
	 * 创建一个指定了根节点的组树模型
	 * @param root
	 */
	public GroupTreeModel(com.ralsarex.toptea.auc.domain.impl.GroupInfoNode root) {
		rootNode = root;
	}

	public boolean equals(Object obj) {
		if(obj instanceof GroupTreeModel) {
			GroupTreeModel other =  ((GroupTreeModel)obj);
			if(this.rootNode.equals(other.getRoot())) {
				return true;
			}
		}
		return false;
	}

	public Object getRoot() {
		return rootNode;
	}

	public Object getChild(Object parent, int index) {
		return this.getSortedChild(parent,index);
	}

	/**
	 * Synchronized because it reorders a child list that other callers read. index must lie
	 * between 0 and childCount-1, or the list throws. A mapping row has no children and yields
	 * null, and any other type throws with its class name.
	 */
	private synchronized Object getSortedChild(Object parent, int index) {
		if(parent instanceof GroupInfoNode) {
			com.ralsarex.toptea.auc.domain.impl.GroupInfoNode nodeInfo = (com.ralsarex.toptea.auc.domain.impl.GroupInfoNode)parent;

			List groupList = nodeInfo.getChildList();
			Collections.sort(groupList,c);
			return groupList.get(index);
		}
		if(parent instanceof com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow) {
			return null;
		}else{
			throw new IllegalArgumentException(parent.getClass().getName());
		}

	}

	public int getChildCount(Object parent) {
		if(parent instanceof GroupInfoNode) {
			com.ralsarex.toptea.auc.domain.impl.GroupInfoNode nodeInfo = (com.ralsarex.toptea.auc.domain.impl.GroupInfoNode)parent;

			List groupList = nodeInfo.getChildList();

			return groupList.size();
		}
		if(parent instanceof com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow) {
			return 0;
		}
		// An Organization answers for itself by being passed as its own parent.
		if(parent instanceof Organization) {
			Organization or = (Organization)parent;
			return or.getChildCount(parent);
		}

		throw new IllegalArgumentException(parent.toString());
	}

	/**
	 * Mapping rows are always leaves, a group is a leaf only when its child list is empty, an
	 * Organization never is, and any other type throws.
	 */
	public boolean isLeaf(Object node) {
		if(node instanceof com.ralsarex.toptea.auc.domain.impl.UserGroupMappingRow) {
			return true;
		}
		if(node instanceof GroupInfoNode) {
			com.ralsarex.toptea.auc.domain.impl.GroupInfoNode nodeInfo = (com.ralsarex.toptea.auc.domain.impl.GroupInfoNode)node;

			List groupList = nodeInfo.getChildList();

			return groupList.size() <= 0;
		}
		if(node instanceof Organization) {
			return false;
		}
		throw new IllegalArgumentException(node.toString());
	}

	//不知道什么时候调用
	public void valueForPathChanged(TreePath path, Object newValue) {

	}

	/**
	 * Only group parents are accepted; a child that is not in the list gives -1.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if(parent instanceof GroupInfoNode) {
			com.ralsarex.toptea.auc.domain.impl.GroupInfoNode nodeInfo = (com.ralsarex.toptea.auc.domain.impl.GroupInfoNode)parent;
			List groupList = nodeInfo.getChildList();
			return groupList.indexOf(child);
		}
		throw new IllegalArgumentException(parent.toString());
	}

	public void addTreeModelListener(TreeModelListener l) {

		listenerList.add(TreeModelListener.class,l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class,l);
	}
}
