/*
 * Menu tree node named "group:label", built on the util Folder path tree. Actions are placed by
 * path through add(dir, action). add(Folder) keeps children clustered by group, and init sorts
 * each level by group and then by action order. filterMenu builds a pruned tree holding only
 * actions that pass the security check.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.ralsarex.toptea.auc.SecurityManager;
import com.ralsarex.toptea.sysmgr.util.Folder;

public class MenuElement extends Folder implements Comparable
{
	private String group;
	private Action action;
	private String label;
	
	public void init()
	{
		// Sorts by compareTo and then recurses, so every level of the tree ends up ordered.
		Collections.sort(children);
		Iterator it = children.iterator();
		while(it.hasNext())
		{
			MenuElement m = (MenuElement)it.next();
			m.init();
		}
	}

	protected Folder newFolder(Folder parent,String name)
	{
		return new MenuElement(parent,name);
	}
	
	/**
	 * True when any child has no action, that is, when a child is itself a submenu.
	 */
	public boolean hasSubMenu()
	{
		Iterator it = getChildren().iterator();
		while(it.hasNext())
		{
			MenuElement m = (MenuElement)it.next();
			if(m.getAction() == null) return true;
		}
		
		return false;
	}
	
	public List getMenuItems()
	{
		return getMenuItems(new ArrayList());
	}
	
	/**
	 * Depth-first collection of action leaves, descending through submenus and adding to one
	 * shared list.
	 */
	private List getMenuItems(List acts)
	{
		Iterator it = getChildren().iterator();
		while(it.hasNext())
		{
			MenuElement m = (MenuElement)it.next();
			if(m.getAction() != null)
			{
				acts.add(m);
			}
			else
			{
				m.getMenuItems(acts);
			}
		}
		
		return acts;
	}
	
	public MenuElement(Folder parent,String name)
	{
		super(parent,name);
		
		// A non-empty name splits at the first colon; e.g. "file:open" gives group "file" and
		// label "open".
		if(name.length() != 0)
		{
			int p = name.indexOf(":");
			group = name.substring(0,p);
			label = name.substring(p + 1);
		}
	}

	protected void add(Folder child)
	{
		String g = ((MenuElement)child).getGroup();
		
		boolean found = false;
		// Inserts the child right after the run of siblings with its group; e.g. with groups a, a,
		// b a new "a" goes to index 2. If no sibling shares the group, the child goes at the end.
		for(int i=0;i<getChildren().size();i++)
		{
			MenuElement a = (MenuElement)getChildren().get(i);
			if(found && !a.getGroup().equals(g))
			{
				getChildren().add(i,child);
				return;
			}
			
			if(a.getGroup().equals(g)) found = true;
		}
		
		getChildren().add(child);
	}
	
	public void add(String dir,Object obj)
	{
		Action act = (Action)obj;
		
		if(dir.endsWith("/"))
		{
			dir = dir.substring(0,dir.length() - 1);
		}
		
		// Appends ":id/" to the trimmed path; e.g. dir "a/b/" and action id "x" give "a/b:x/".
		dir = new StringBuffer(dir).append(":").append(act.getId()).append("/").toString();
		
		MenuElement menu = (MenuElement)find(dir,true);
		menu.action = act;
	}
	
	public Action getAction()
	{
		return action;
	}
	
	public String getGroup()
	{
		// Computed lazily for elements whose group was not set in the constructor; an empty name
		// gives an empty group.
		if(group == null)
		{
			if (getName().length() == 0) group = "";
			else
			{
				int p = getName().indexOf(":");
				group = getName().substring(0,p);
			}
		}
		
		return group;
	}
	
	public String getLabel()
	{
		if(label == null)
		{
			if (getName().length() == 0) label = "";
			else
			{
				int p = getName().indexOf(":");
				label = getName().substring(p + 1);
			}
		}
		
		return label;
	}
	
	/**
	 * Returns null when nothing under menu passes, so emptied submenus drop out entirely. The copy
	 * keeps the original parent, and its children are surviving leaves or filtered copies.
	 */
	public static MenuElement filterMenu(MenuElement menu,SecurityManager sManager,UISecurityDomain uiDomain)
	{
		MenuElement menu_ = null;
		for(int i=0;i<menu.getChildren().size();i++)
		{
			MenuElement m = (MenuElement)menu.getChildren().get(i);
			
			if(m.getAction() != null)
			{
				// A leaf stays only if the 's' check for its action's path returns CHK_PASSED.
				if(sManager.check(uiDomain.getName(),uiDomain.getPath(m.getAction()),'s') != SecurityManager.CHK_PASSED)
				{
					m = null;
				}
			}
			else
			{
				m = filterMenu(m,sManager,uiDomain);
			}
			
			if(m != null)
			{
				if(menu_ == null)
				{
					menu_ = new MenuElement(null,menu.getName());
					menu_.parent = menu.getParent();
				}
				
				menu_.getChildren().add(m);
			}
		}
		
		return menu_;
	}
	
	/**
	 * Manual demo that adds one action under two paths and prints the resulting tree.
	 */
	public static void main(String[] args)
	{
		MenuElement root = new MenuElement(null,"");
		Action act = new Action();
		act.setName("haha");
		act.setId("id");
		root.add("/32",act);
		root.add("23:32/23",act);
		System.out.println(root);
	}

	public int compareTo(Object o)
	{
		MenuElement self = this;
		MenuElement other = (MenuElement)o;
		
		int c = self.getGroup().compareTo(other.getGroup());
		if(c != 0) return c;
		
		// Within a group, two actions compare by Action order, a submenu without an action sorts
		// before an action, and two submenus tie.
		if(self.getAction() != null && other.getAction() != null)
		{
			return self.getAction().compareTo(other.getAction());
		}
		else
		{
			if(self.getAction() == other.getAction()) return 0;
			else if(self.getAction() == null) return -1;
			else if(other.getAction() == null) return 1;
		}
		
		return 0;
	}
}
