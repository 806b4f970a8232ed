/*
 * Caches a Swing tree node's short id and id path from its user object, so lookups compare shorts
 * instead of unwrapping objects. A MetadataInfo node's path is its parent's path plus the metadata
 * id, and a MoInfo node copies the MO's own path. Anything else gets an empty path and id -1.
 * setParent and setUserObject both recompute the cache, and getChildById searches children by the
 * cached id.
 */
package com.ralsarex.toptea.sysmgr.cm;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class ConfigTreeNode extends DefaultMutableTreeNode {
	/**
	 * 树节点路径。树节点中保留这一数据的副本，有利于提高效率。&lt;br&gt;
	 */
	private short[] nodePath;

	/**
	 * 树节点ID。树节点中保留这一数据的副本，有利于提高效率。&lt;br&gt;
	 */
	private short nodeId;

	public static final String ROOT_META_TYPE = "[<_root_>]";

	/**
	 * 构造方法。&lt;br&gt;
	 * 
	 * @param userObject
	 *            该树结点实体信息。
	 */
	public ConfigTreeNode(Object userObject) {
		super(userObject);
		// Recomputes the cached id and path while the node still has no parent, so a metadata node
		// starts with its own id as a one-element path.
		setUserObject(userObject);
	}

	/**
	 * 设置父结点。&lt;br&gt;
	 * 
	 * @param newParent
	 *            树结点。
	 */
	public void setParent(MutableTreeNode newParent) {
		super.setParent(newParent);
		// Only metadata nodes rebuild their path when reparented; an MO node keeps the path its
		// MoInfo carries. Descendants keep their cached paths until their own setParent or refresh
		// runs.
		if (userObject instanceof MetadataInfo) {
			if (parent != null) {
				short[] parentPath = ((ConfigTreeNode) parent).getNodePath();
				nodePath = new short[parentPath.length + 1];
				System.arraycopy(parentPath, 0, nodePath, 0, parentPath.length);
				// For a parent path {1, 4} and metadata id 9, the result is {1, 4, 9}.
				nodePath[parentPath.length] = ((MetadataInfo) userObject).getId();
			}
			else {
				// Once detached, the path shrinks to the cached id alone.
				nodePath = new short[] { nodeId };
			}
		}
	}

	/**
	 * Resets the user object of this TreeNode.
	 */
	@Override
	public void setUserObject(Object userObject) {
		super.setUserObject(userObject);
		refreshUserObjectData();
	}

	public void refreshUserObjectData() {
		if (userObject instanceof MetadataInfo) {
			MetadataInfo meta = (MetadataInfo) userObject;
			if (parent != null) {
				short[] parentPath = ((ConfigTreeNode) parent).getNodePath();
				nodePath = new short[parentPath.length + 1];
				System.arraycopy(parentPath, 0, nodePath, 0, parentPath.length);
				nodePath[parentPath.length] = meta.getId();
			}
			else {
				nodeId = meta.getId();
				nodePath = new short[] { nodeId };
			}
		}
		else if (userObject instanceof MoInfo) {
			nodePath = ((MoInfo) userObject).getPath();
			// The id is the last path element, so MO path {1, 4, 9} gives id 9.
			nodeId = nodePath[nodePath.length - 1];
		}
		else {
			// Any other user object, such as a plain root, gets an empty path and id -1, matching
			// the "-1" that getUserObjectId returns.
			nodePath = new short[0];
			nodeId = -1;
		}
	}

	/**
	 * 取得树结点的路径。&lt;br&gt;
	 * 
	 * @return 树结点的路径。
	 */
	public short[] getNodePath() {
		return nodePath;
	}

	/**
	 * 取得树节点的ID。&lt;br&gt;
	 * 
	 * @return 树节点的ID。
	 */
	public short getNodeId() {
		return nodeId;
	}

	/**
	 * 获取对象类型。&lt;br&gt;
	 * 
	 * @return
	 */
	public String getNodeMetaType() {
		if (userObject instanceof MetadataInfo) {
			return ((MetadataInfo) userObject).getType();
		}
		else if (userObject instanceof MoInfo) {
			return ((MoInfo) userObject).getType().getType();
		}
		else {
			return ROOT_META_TYPE;
		}
	}

	/**
	 * 获取用户对象的id。&lt;br&gt;
	 * 
	 * @return
	 */
	public String getUserObjectId() {
		if (userObject instanceof MetadataInfo) {
			return String.valueOf(((MetadataInfo) userObject).getId());
		}
		else if (userObject instanceof MoInfo) {
			return ((MoInfo) userObject).getId();
		}
		else {
			return "-1";
		}
	}

	/**
	 * 根据ID获取子节点。&lt;br&gt;
	 * 
	 * @param id
	 *            节点ID。
	 * @return 指定ID的子节点，如果不存在，返回null。
	 */
	public ConfigTreeNode getChildById(short id) {
		// The children vector stays null until a first child is added. The scan is linear and
		// returns the first child whose cached id matches.
		if (children == null) {
			return null;
		}
		Iterator iter = children.iterator();
		while (iter.hasNext()) {
			ConfigTreeNode item = (ConfigTreeNode) iter.next();
			if (item.getNodeId() == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 取得所有子节点。&lt;br&gt;
	 * 
	 * @return 所有子节点。
	 */
	public Vector getChildren() {
		// Returns the node's own vector rather than a copy, and null for a node that never had
		// children.
		return children;
	}

	/*
	 * 按用户对象比较节点：MO比较id和路径，属性定义比较类型。
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ConfigTreeNode) {
			Object _userObject = ((ConfigTreeNode) obj).getUserObject();
			if (userObject instanceof MoInfo && _userObject instanceof MoInfo) {
				MoInfo thisMo = (MoInfo) userObject;
				MoInfo otherMo = (MoInfo) _userObject;
				if (thisMo.getId().equals(otherMo.getId()) && thisMo.getDotPath().equals(otherMo.getDotPath()))
					return true;
				else
					return false;
			}
			else if (userObject instanceof MetadataInfo && _userObject instanceof MetadataInfo) {
				return ((MetadataInfo) userObject).getType().equals(((MetadataInfo) _userObject).getType());
			}
			else {
				// Mixed or other user objects fall back to their own equals.
				return getUserObject().equals(((ConfigTreeNode) obj).getUserObject());
			}
		}
		return false;
	}

	/*
	 * (Non Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return getUserObject().hashCode();
	}
}
