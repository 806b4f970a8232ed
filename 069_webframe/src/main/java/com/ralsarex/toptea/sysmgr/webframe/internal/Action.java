/*
 * Menu or toolbar item widget. It holds its toolbar, menu and popup paths, a style code, an on
 * state and a label flag. read fills these from XML attributes. compareTo orders items by toolbar
 * path, then by descending priority, then by name.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import org.w3c.dom.Element;

/**
 * 菜单项
 */
public class Action extends Widget
{
	public static final int STYLE_PUSH = 0;
	public static final int STYLE_RADIO = 1;
	public static final int STYLE_TOGGLE = 2;
	private String toolbarPath;
	private String menuPath;
	private String popmenuPath;
	private boolean showlabel;
	private int style;
	private boolean on;
	
	Action(){}

	public Action(Window parent)
	{
		super(parent);
	}
	
	public boolean isOn()
	{
		return on;
	}

	public void setOn(boolean on)
	{
		this.on = on;
	}

	public int getStyle()
	{
		return style;
	}

	public void setStyle(int style)
	{
		this.style = style;
	}

	public String getMenuPath()
	{
		return menuPath;
	}

	public void setMenuPath(String menuPath)
	{
		this.menuPath = menuPath;
	}

	public String getToolbarPath()
	{
		return toolbarPath;
	}

	public void setToolbarPath(String toolbarPath)
	{
		this.toolbarPath = toolbarPath;
	}

	public boolean isShowLabel()
	{
		return showlabel;
	}

	public void setShowLabel(boolean showlabel)
	{
		this.showlabel = showlabel;
	}

	public String getPopmenuPath()
	{
		return popmenuPath;
	}

	public void setPopmenuPath(String popmenuPath)
	{
		this.popmenuPath = popmenuPath;
	}

	void read(Element e)
	{
		super.read(e);
		
		setToolbarPath(e.getAttribute("toolbarPath"));
		setMenuPath(e.getAttribute("menuPath"));
		setPopmenuPath(e.getAttribute("popmenuPath"));
		
		// Any other style value becomes STYLE_PUSH, including an absent attribute, for which DOM
		// getAttribute returns an empty string.
		String styleName = e.getAttribute("style");
		setStyle("radio".equals(styleName) ? STYLE_RADIO : 
			"toggle".equals(styleName) ? STYLE_TOGGLE : STYLE_PUSH);
		// Both flags are case-sensitive: only exactly "on" and "true" set them, and any other
		// value leaves them false.
		setOn("on".equals(e.getAttribute("state")));
		setShowLabel("true".equals(e.getAttribute("label")));
	}
	
	public String parameters()
	{
		return "viewId, targets";
	}
	
	public int compareTo(Object o)
	{
		Action self = this;
		Action other = (Action)o;
		
		int c = comparator.compare(self.getToolbarPath(),other.getToolbarPath());
		if(c != 0) return c;
		
		// Subtracting self from other puts higher priority first; e.g. self priority 5 against
		// other 2 gives -3, so self sorts ahead.
		c = other.getPriority() - self.getPriority();
		if(c != 0) return c;
		
		return comparator.compare(self.getName(), other.getName()); 
	}

	public void print(int indent)
	{
		for(int i=0;i<indent;i++) System.out.print('\t');
		System.out.println(new StringBuffer(String.valueOf(getName())).append(" location=").
			append(getLocation()).toString());
	}
}
