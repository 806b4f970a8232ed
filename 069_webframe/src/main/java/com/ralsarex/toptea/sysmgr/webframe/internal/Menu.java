/*
 * Widget that owns a root MenuElement tree. init sorts the tree and sets the URL to a javascript
 * buttonClick call carrying the menu id.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

/**
 * 菜单
 */
public class Menu extends Widget
{
	private MenuElement menuElement;
	
	public Menu()
	{
		// An empty name marks the root, whose group and label are empty.
		menuElement = new MenuElement(null,"");
	}
	
	public void init()
	{
		super.init();
		
		menuElement.init();
		setURL(new StringBuffer("javascript:buttonClick(event, '").append(getId()).append("');").toString());
	}
	
	/**
	 * Menus have no ordering; always treated as equal.
	 * 
	 * @see Comparable#compareTo(Object)
	 */
	public int compareTo(Object o)
	{
		return 0;
	}
	
	public MenuElement element()
	{
		return menuElement;
	}

	public void print(int indent)
	{
		super.print(indent);
		System.out.println(menuElement);
	}
}
