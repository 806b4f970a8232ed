package com.ralsarex.toptea.sysmgr.ovsd;

import com.ralsarex.toptea.util.ChineseComparator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model over a flat list of TreeNode rows. Children are linked by parent oid once, in the
 * constructor; the tree does not change after that.
 */
public class CommonTreeModel implements TreeModel {
	
	private TreeNode root;
	private List dataList;
	
	private final static Comparator comparator = new Comparator() {
		private final Comparator chineseComparator = new ChineseComparator();

		public boolean equals(Object obj) {
			return false;
		}

		public int compare(Object o1, Object o2) {
			return chineseComparator.compare(o1.toString(), o2.toString());
		}
	};
	
	public CommonTreeModel(List dataList) {
		this(dataList,"OVSD");
	}
	
	public CommonTreeModel(List dataList,String rootNodeName) {
		this.dataList = dataList;
		root = new TreeNode();
		root.setOid(new BigDecimal(-1));
		root.setName(rootNodeName);
		root.setFullPath("");
		init();
	}
	
	/**
	 * A node whose non-null parent oid matches no oid in the list is placed under the root.
	 * With duplicate oids, the later row replaces the earlier one, which then stays out
	 * of the tree.
	 */
	private void init() {
		HashMap allMap = new HashMap();
		for(int i=0;i<this.dataList.size();i++) {
			TreeNode treeNode = (TreeNode)this.dataList.get(i);
			allMap.put(treeNode.getOid(),treeNode);
		}
		Iterator iter = allMap.values().iterator();
		while(iter.hasNext()) {
			TreeNode treeNode = (TreeNode)iter.next();
			if(treeNode.getParentOid()==null) {
				this.root.addChild(treeNode);
			}else {
				TreeNode parent = (TreeNode)allMap.get(treeNode.getParentOid());
				if(parent==null) {
					parent = this.root;
				}
				parent.addChild(treeNode);
			}
		}
		Iterator iter1 = allMap.values().iterator();
		while(iter1.hasNext()) {
			TreeNode treeNode = (TreeNode)iter1.next();
			setFullPath(allMap,treeNode);
		}
	}
	
	/**
	 * Worked example: top-level "A" gets "/A" and its child "B" gets "/A/B". The parent's path is
	 * filled first. Nodes that already have a path are left unchanged.
	 */
	private void setFullPath(HashMap all,TreeNode treeNode) {
		if(treeNode.getFullPath()==null) {
			BigDecimal pOid = treeNode.getParentOid();
			if(all.containsKey(pOid)) {
				TreeNode p = (TreeNode)all.get(pOid);
				if(p.getFullPath()==null) {
					setFullPath(all,p);
				}
				treeNode.setFullPath(p.getFullPath() + "/"  +treeNode.getName());
			}else {
				treeNode.setFullPath("/" + treeNode.getName());
			}
		}
	}

	public void addTreeModelListener(TreeModelListener arg0) {
	}

	public Object getChild(Object parent, int index) {
		if (parent instanceof TreeNode) {
			TreeNode p = (TreeNode)parent;
			if(p.getChildren().size()>index) {
				List children = p.getChildren();
				// Sorts the node's own child list in place on each call, so indexes follow name
				// order from the comparator.
				Collections.sort(children,comparator);
				return children.get(index);
			}else {
				return null;
			}
		} else {
			return null;
		}
	}

	public int getChildCount(Object parent) {
		if (parent instanceof TreeNode) {
			TreeNode p = (TreeNode)parent;
			return p.getChildren().size();
		} else {
			return 0;
		}
	}

	/**
	 * Sorts like getChild so the index returned matches getChild.
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if (parent instanceof TreeNode) {
			TreeNode p = (TreeNode)parent;
			List children = p.getChildren();
			Collections.sort(children,comparator);
			return children.indexOf(child);
		} else {
			return -1;
		}
	}

	public Object getRoot() {
		return this.root;
	}

	public boolean isLeaf(Object node) {
		if (node instanceof TreeNode) {
			TreeNode org = (TreeNode)node;
			if (org.getChildren().size() == 0)
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	public void removeTreeModelListener(TreeModelListener arg0) {
	}

	public void valueForPathChanged(TreePath arg0, Object arg1) {
	}
}
