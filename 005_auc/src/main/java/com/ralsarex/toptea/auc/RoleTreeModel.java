/*
 * Presents roles and their privileges as a three-level Swing tree: the model object itself is the
 * root, each RoleInfo key of roleMap is a second-level node, and each role's privilege list
 * supplies the third level. setSecurityManager must be called before init, otherwise init leaves
 * the tree empty; the role data itself is read through RoleUpdateUtil. getChild and
 * getIndexOfChild both locate nodes by position in roleMap's key set or a role's list, so they
 * agree as long as roleMap is not reloaded in between. Listener and edit callbacks do nothing, so
 * views are not told when init reloads the data.
 */
package com.ralsarex.toptea.auc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * 角色树操作类，提供树节点生成。
 */
public class RoleTreeModel implements TreeModel
{
	/**
	 * 角色信息集合。
	 */
	private HashMap roleMap = new HashMap();
	
	private RoleInfo key = null;
	private Collection value = null;
	private PrivilegeInfo valueItem = null;
	
	/**
	 * Used only as a gate in init; the roles and privileges are fetched through RoleUpdateUtil,
	 * which looks up its own manager.
	 */
	private SecurityManager securityManager = null;
	/**
	 * 设置安全管理器。
	 */
	public void setSecurityManager(SecurityManager _securityManager)
	{
		this.securityManager = _securityManager;
	}
	
	/** 初始化 */
	public void init()
	{
		// Clearing first means a repeated init drops roles that no longer exist, and a model
		// without a security manager ends up with no roles at all.
		this.roleMap.clear();
		if (this.securityManager == null)
		{
			return;
		}
		RoleInfo rl[] = RoleUpdateUtil.getRoleList();
		for (int i = 0; i < rl.length; i++)
		{
			RoleInfo role = rl[i];
			// The list comes back sorted by domain name, so a role's children appear in domain
			// order, while roles themselves follow HashMap iteration order rather than the name
			// order getRoleList returns.
			ArrayList privb = RoleUpdateUtil.listPrivileges(role.getId());
			this.roleMap.put(role, privb);
		}
	}
	

	public void addTreeModelListener(TreeModelListener l) {
		
	}

	/**
	 * 根节点
	 */
	public Object getRoot() {
		// The model stands in as its own root node, which is why every method tests for
		// RoleTreeModel to recognise the root.
		return this;
	}

	/**
	 * 获取子树数量
	 */
	public int getChildCount(Object parent) {
		
		if(parent instanceof RoleTreeModel)
		{
			return roleMap.size();
		}
		else if(parent instanceof RoleInfo)
		{
			// The parent must be a role loaded by init; for any other RoleInfo the lookup gives
			// null and size() throws NullPointerException.
			Collection values = (Collection)roleMap.get(parent);
			return values.size();
		}
		else if(parent instanceof PrivilegeInfo)
		{
			return 0;
		}
		return 0;
	}

	/**
	 * 获取子结点
	 */
	public Object getChild(Object parent, int index) {
		Object child = null;
		if(parent instanceof RoleTreeModel)
		{
			// An index at or beyond the number of roles yields a null child.
			if(roleMap.values().size() > index)
				child = roleMap.keySet().toArray()[index];
		}
		else if(parent instanceof RoleInfo)
		{
			Collection values = (Collection)roleMap.get(parent);
            if(values.size() > index)
                child = values.toArray()[index];
				
		}
		else if(parent instanceof PrivilegeInfo)
		{
			PrivilegeInfo item = (PrivilegeInfo)parent;
			if(item != null)
				return null;
			switch(index)
			{
			case 0:return item.getOperations();
			case 1:return item.get_includes_str_();
			case 2:return item.get_excludes_str_();
			default:return null;
			}
		}
		return child;
	}

	/**
	 * 查询节点是否存在下一结点
	 */
	public boolean isLeaf(Object node) {
		if(node instanceof RoleTreeModel)
		{
			// The root counts as a leaf only when no roles are loaded.
			if(roleMap.values().size() > 0)
				return false;
		}
		else if(node instanceof RoleInfo)
		{
			Collection values = (Collection)roleMap.get(node);
			if(values.size() > 0)
				return false;
		}
		else if(node instanceof PrivilegeInfo)
		{
			return true;
		}
		return true;
	}

	/**
	 * 获取节点索引位置
	 */
	public int getIndexOfChild(Object parent, Object child) {
		if(parent instanceof RoleTreeModel)
		{
			if (roleMap.containsKey(child)) {
				// Counts positions in the same key-set order getChild uses; for keys iterating A,
				// B, C the child B gives 1, and a role not in the map gives -1.
				Iterator it = roleMap.keySet().iterator();
				int i = 0;
		        while(it.hasNext())
		        {
		        	if(child.equals(it.next()))
		        		return i;
		        	i++;
		        }
				
			}
		}
		else if(parent instanceof RoleInfo)
		{
			Collection values = (Collection)roleMap.get(parent);
			Iterator it = values.iterator();
            int i = 0;
	        while(it.hasNext())
	        {
	        	if(child.equals(it.next()))
	        		return i;
   	        	i++;
	        }
		}
		else if(parent instanceof PrivilegeInfo)
		{
			// Operations, include string and exclude string map to indexes 0, 1 and 2, the same
			// order as the switch in getChild.
			PrivilegeInfo item = (PrivilegeInfo)parent;
			if(child != null)
			{
				if(child.equals(item.getOperations()))
					return 0;
				if(child.equals(item.get_includes_str_()))
					return 1;
				if(child.equals(item.get_excludes_str_()))
					return 2;
			}
		}
		return -1;
	}

	public void removeTreeModelListener(TreeModelListener l) {
		
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		
	}

	public String toString() {
		// Label shown for the root node.
		return "角色树";
	}
}
