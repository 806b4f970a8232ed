/*
 * Holds a caption's text, colour string and font parts, and lazily builds and caches the Font and
 * the JFreeChart TextTitle from them. Position is stored as an int code and mapped to a chart edge
 * on request.
 */
package com.ralsarex.toptea.sysmgr.pm.chart;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.title.TextTitle;
import org.jfree.ui.RectangleEdge;

public class Title {

    /**
     * Codes accepted by setPos; getPos maps each one to the edge of the same name.
     */
    public final static int LEFT = 0;
    public final static int TOP = 1;
    public final static int RIGHT = 2;
    public final static int BOTTOM = 3;
    
	private String text;
	private String type;
	private String color;
	private int size;
	private int style;
	
	private boolean show;
	
	private int pos;
	
	private Font font;

	private TextTitle _title;
	
	public String getText() {
		return text;
	}
	
	public String getColor(){
		return color;
	}
	
	public int getSize(){
		return size;
	}
	
	public int getStyle(){
		return style;
	}
	
	public String getType(){
		return type;
	}
	
	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	/**
	 * Any code other than the four constants yields null.
	 */
	public RectangleEdge getPos() {
		RectangleEdge e = null;
		switch(pos){
		case LEFT :
			e = RectangleEdge.LEFT;
			break;
		case TOP :
			e = RectangleEdge.TOP;
			break;
		case RIGHT :
			e = RectangleEdge.RIGHT;
			break;
		case BOTTOM :
			e = RectangleEdge.BOTTOM;
		}
		return e;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public Title(String text, String color, String type, int style, int size){
		// Defaults to the bottom edge, shown.
		this(text, color, type, style, size, BOTTOM, true);
	}
	
	public Title(String text, String color, String type, int style, int size, int pos, boolean show) {
		this.text = text;
		this.type = type;
		this.color = color;
		this.size = size;
		this.style = style;
		
		this.pos = pos; 
		this.show = show;
	}
	
	/**
	 * Built once on first call and cached. color must be a string that Color.decode accepts, such
	 * as "#FF0000".
	 */
	public TextTitle getTitle(){
		if(_title==null){
			_title = new TextTitle(text, getFont());
			_title.setPaint(Color.decode(color));
		}
		return _title;
	}
	
	public Font getFont(){
		// type is the font family name, and style takes Font constants such as Font.BOLD.
		if(font==null)font = new Font(type, style, size);
		return font;
	}
}
