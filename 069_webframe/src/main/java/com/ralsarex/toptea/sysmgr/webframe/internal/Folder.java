/*
 * Named region of a Perspective, placed beside the folder named by referenceId through a
 * LEFT/RIGHT/TOP/BOTTOM relationship and given a width. It also holds lists of adherents and
 * views. The constructor registers the folder in the perspective's folders map under its name, so
 * a later folder with the same name replaces it there.
 */
package com.ralsarex.toptea.sysmgr.webframe.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Folder implements Serializable
{
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOP = 2;
	public static final int BOTTOM = 3;
	public static final String ID_MAIN_FOLDER = "main";
	public static final String ID_TOOLBAR_FOLDER = "main.toolbar";
	private Perspective perspective;
	private String name;
	private String referenceId;
	private int relationship;
	private String width;
	/**
	 * The getters return these lists themselves, so callers change the folder's contents through
	 * them.
	 */
	List adherents = new ArrayList();
	List views = new ArrayList();
	
	public Folder(Perspective perspective,String name)
	{
		this.perspective = perspective;
		// Registration happens before the name field is set, but it uses the constructor argument,
		// so the map key is correct.
		this.perspective.folders.put(name,this);
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getWidth()
	{
		return width;
	}
	
	public void setWidth(String width)
	{
		this.width = width;
	}
	
	public String getReferenceId()
	{
		return referenceId;
	}
	
	public void setReferenceId(String referenceId)
	{
		this.referenceId = referenceId;
	}
	
	public int getRelationship()
	{
		return relationship;
	}
	
	public void setRelationship(int relationship)
	{
		this.relationship = relationship;
	}
	
	public List getAdherents()
	{
		return adherents;
	}
	
	public List getViews()
	{
		return views;
	}

	public Perspective getPerspective()
	{
		return perspective;
	}
}
