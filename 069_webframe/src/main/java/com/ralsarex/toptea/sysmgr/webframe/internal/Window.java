/*
 * Widget that holds other widgets. It keeps actions, with toolbar and popup subsets, child windows
 * keyed by id, and menu buttons. add sends each incoming widget to the matching collection. init
 * sorts these by priority, groups actions into menu buttons by their menu path, and then recurses
 * into the child windows.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.SequencedHashMap;
import org.w3c.dom.Element;

public abstract class Window extends Widget
{
	public final static String DEF_MENU="def_menu";
	private List buttons = new ArrayList();
	private List actions = new ArrayList();
	private List popMenus= new ArrayList();
	private List menuButtons = new ArrayList();
	private boolean cache;
	private boolean isHideToolbar;
	private SequencedHashMap children=new SequencedHashMap();

	
	public void init()
	{
		super.init();
		// Sorted through Widget.compareTo, so higher priority comes first.
		Collections.sort(buttons);
		Collections.sort(popMenus);
		Iterator it = actions.iterator();
		while(it.hasNext())
		{
			Widget w = (Widget) it.next();
			w.init();
		}
		// The sequenced map keeps insertion order, so children are re-inserted in sorted order to
		// make iteration follow priority.
		ArrayList temp=new ArrayList(children.values());
		Collections.sort(temp);
		children.clear();
		it = temp.iterator();
		while(it.hasNext())
		{
			Window p = (Window) it.next();
			children.put(p.getId(),p);
		}
		// Runs before the children are initialised, on this window's own actions only.
		initMenuButtons();
		
		it=children.values().iterator();
		while(it.hasNext())
		{
			Window p = (Window) it.next();
			p.init();
		}
	}
	/**
	 * Returns the live list rather than a copy.
	 */
	public List getButtons()
	{
		return buttons;
	}
	/**
	 * Every action is kept; a non-empty toolbar path or popup path also lists it as a button or a
	 * popup entry.
	 */
	public void addAction(Action action)
	{
		actions.add(action);
		if(action.getToolbarPath()!=null&&action.getToolbarPath().length()!=0)
			buttons.add(action);
		if(action.getPopmenuPath()!=null&&action.getPopmenuPath().length()!=0)
			popMenus.add(action);
	}
	private void initMenuButtons()
	{
		Action action;
		String menuPath,menu;
		Menu menuButton;
		int separator,i=actions.size();
		// Actions are visited from last to first.
		while(--i>=0)
		{
			action=(Action) actions.get(i);
			if(action.getMenuPath()!=null&&action.getMenuPath().length()!=0)
			{
				menuPath=action.getMenuPath();
				// Without "//", the whole path goes to the default menu, whose id is this window's
				// id plus DEF_MENU: "main" gives "maindef_menu". With "file//open", the menu id is
				// "file" and the path is "open".
				menu=new StringBuffer(String.valueOf(getId())).append(DEF_MENU).toString();
				separator=menuPath.indexOf("//");
				if(separator!=-1)
				{
					menu=menuPath.substring(0,separator);
					menuPath=menuPath.substring(separator+2);
				}
				menuButton=findMenuButton(menu);
				// If the named menu is missing, a menu with an empty id is tried, then the default
				// menu is reused or created.
				if(menuButton==null&&menu.length()!=0)
					menuButton=findMenuButton("");
				if(menuButton==null)
					menuButton=findMenuButton(new StringBuffer(String.valueOf(getId())).append(DEF_MENU).toString());
				// The default menu is created once with priority -1 and no guard, and it is
				// appended so later actions reuse it.
				if(menuButton==null)
				{
					menuButton=new Menu();
					menuButton.setName("");
					menuButton.setImage("menu_def.gif");
					menuButton.setPriority(-1);
					menuButton.setId(new StringBuffer(String.valueOf(getId())).append(DEF_MENU).toString());
					menuButton.setGuard(false);
					menuButton.parent=this;
					menuButtons.add(menuButton);
				}
				menuButton.element().add(menuPath,action);
			}
		}
		
		// Initialises every menu button, including those added through add as well as the default
		// one.
		i=menuButtons.size();
		while(--i>=0)
		{
			Menu mb=(Menu) menuButtons.get(i);
			mb.init();
		}
	}
	/**
	 * Searches from the end, so the most recently added menu with that id wins; null if none
	 * matches.
	 */
	private Menu findMenuButton(String id)
	{
		Menu b;
		int i=menuButtons.size();
		while(--i>=0)
		{
			b=(Menu) menuButtons.get(i);
			if(b.getId().equals(id))
				return b;
		}
		return null;
	}
	public List getActions()
	{
		return actions;
	}
	public String toString()
	{
		return getName();
	}
	public List getPopMenus()
	{
		return popMenus;
	}
	/**
	 * Returns a copy, so changes to the list do not affect the children map.
	 */
	public List getChildren()
	{
		return new ArrayList(children.values());
	}
	public void add(Widget w)
	{
		// The parent is set even for widget types that none of the branches store.
		w.parent=this;
		if(w instanceof Action)
		{
			addAction((Action)w);
		}
		else if(w instanceof Window)
		{
			addWindow((Window)w);
		}
		else if(w instanceof Menu)
			addMenuButton((Menu)w);
	}
	public void addMenuButton(Menu w)
	{
		menuButtons.add(w);
	}
	public void addWindow(Window w)
	{
		// A child window with the same id replaces the earlier one.
		children.put(w.getId(),w);
	}
	/**
	 * Depth-first search that checks this window first, then each child subtree in order; null if
	 * no window has the id.
	 */
	public Window findWindow(String id)
	{
		if(this.getId().equals(id))
			return this;
		Iterator it=children.values().iterator();
		Window w,c;
		while(it.hasNext())
		{
			w=(Window) it.next();
			if((c=w.findWindow(id))!=null)
				return c;
		}
		return null;
	}
	/**
	 * Prints this window, then its menu buttons, actions and child windows, each one tab deeper.
	 */
	public void print(int indent)
	{
		super.print(indent);
		Iterator it=menuButtons.iterator();
		Widget w;
		while(it.hasNext())
		{
			w=(Widget)it.next();
			w.print(indent+1);
		}
		it=actions.iterator();
		while(it.hasNext())
		{
			w=(Widget)it.next();
			w.print(indent+1);
		}
		it=children.values().iterator();
		while(it.hasNext())
		{
			w=(Widget)it.next();
			w.print(indent+1);
		}
	}
	void read(Element element)
	{
		super.read(element);
		// Both flags default to false unless the attribute is "true", in any case.
		setCache("true".equalsIgnoreCase(element.getAttribute("cache")));
		setIsHideToolbar("true".equalsIgnoreCase(element.getAttribute("hideToolbar")));
	}
	public void setCache(boolean cache) {
	    this.cache = cache;
	}
	public void setIsHideToolbar(boolean isHideToolbar) {
	    this.isHideToolbar = isHideToolbar;
	}
	public boolean isCache() {
	    return cache;
	}
	public boolean isHideToolbar() {
	    return isHideToolbar;
	}
	public List getMenus()
	{
		return menuButtons;
	}
}
