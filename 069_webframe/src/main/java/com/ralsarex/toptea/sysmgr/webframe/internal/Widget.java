/*
 * Base for every node of the web frame tree, holding the values read from its XML element: id,
 * name, icon, guard flag, URL, location path, priority, hidden flag and declares. read fills these
 * from element attributes, and init later fills in a missing location from the parent's id.
 * Declares are kept in insertion order and handed out read-only. compareTo treats both sides as
 * Windows and orders them by descending priority.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import com.ralsarex.toptea.util.ChineseComparator;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class Widget implements Comparable, Serializable
{
	protected final static Comparator comparator=new ChineseComparator();
	private boolean guard;
	private String id;
	private String image;
	private String name;
	Window parent;
	private String location;
	private int priority;
	private String url;
	private boolean hidden=false;
	private Map declares=new SequencedHashMap();

	/**
	 * Used by the loader, which sets the parent later when it builds the hierarchy.
	 */
	Widget()
	{
		super();
	}
	public Widget(Window parent)
	{
		super();
		this.parent = parent;
	}
	/**
	 * Precondition: when no location was read, parent must already be set.
	 */
	public void init()
	{
		if(location==null)
			location=parent.getId();
	}
	public String getId()
	{
		return id;
	}
	public String getImage()
	{
		return image;
	}
	public String getName()
	{
		return name;
	}
	public Window getParent()
	{
		return parent;
	}
	public int getPriority()
	{
		return priority;
	}
	public String getURL()
	{
		return url;
	}
	/**
	 * Parameter list placed inside the generated "function(...)" of makeURL; the base returns "".
	 */
	public String parameters()
	{
		return "";
	}
	public boolean isGuard()
	{
		return guard;
	}
	public void setGuard(boolean guard)
	{
		this.guard = guard;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public void setImage(String image)
	{
		this.image = image;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void setPriority(int priority)
	{
		this.priority = priority;
	}
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	public void setURL(String url)
	{
		this.url = url;
	}
	public String toString()
	{
		return getName();
	}
	/**
	 * A non-empty url attribute is returned as is; otherwise the text of the first getURL
	 * descendant is wrapped as a function. With parameters "" and text "return x;", the result is
	 * "function(){return x;}". Null means neither was given.
	 */
	private String makeURL(String id,Element e,String parameters)
	{
		String url=e.getAttribute("url");
		String function=null;
		function=new StringBuffer("function(").append(parameters).append(")").toString();
		
		if(url.length()==0)
		{
			NodeList nl=e.getElementsByTagName("getURL");
			if(nl.getLength()==0)
				return null;
			return new StringBuffer(String.valueOf(function)).
				append("{").
				append(nl.item(0).getFirstChild().getNodeValue()).
				append("}").
				toString();
		}
		return url;
	}
	void read(Element element)
	{
		setId(element.getAttribute("id"));
		setName(element.getAttribute("name"));
		setImage(element.getAttribute("icon"));
		// Guard defaults to true; only the value "false", in any case, turns it off.
		setGuard(!"false".equalsIgnoreCase(element.getAttribute("guard")));
		setURL(makeURL(getId(),element,parameters()));
		// An empty attribute is stored as null, which the loader and init treat as "no location".
		location=element.getAttribute("location").length()==0?null:element.getAttribute("location");
		setHidden("true".equalsIgnoreCase(element.getAttribute("hidden")));
		
		// An empty or unparseable priority leaves the current value, 0 on a new widget.
		String priority=element.getAttribute("priority").trim();
		if(priority.length()!=0)
		{
			try
			{
				setPriority(Integer.parseInt(priority));
			}catch(Exception e){}
		}
	}
	public Map getDeclares()
	{
		return Collections.unmodifiableMap(declares);
	}
	/**
	 * A declare with an id already present replaces the earlier one.
	 */
	public void addDeclare(Declare declare)
	{
		declares.put(declare.getId(),declare);
	}
	
	
	
	public String getLocation()
	{
		return location;
	}
	
	
	public boolean isHidden()
	{
		return hidden;
	}
	public void print(int indent)
	{
		for(int i=0;i<indent;i++)
			System.out.print('\t');
		System.out.println(new StringBuffer(String.valueOf(id)).
			append(": ").
			append(name).
			toString());
	}
	/**
	 * Higher priority sorts first: for self 5 and other 2, 2 - 5 = -3, so self comes before other.
	 * Either side that is not a Window causes a ClassCastException.
	 */
	public int compareTo(Object other)
	{
		Window other1 = (Window )other;
		Window self = (Window)this;
		return other1.getPriority()-self.getPriority();
	}
}
