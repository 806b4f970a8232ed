/*
 * Holds one device placed on a topology template: its label, id, x/y position, a metadata string,
 * an inherit type, an image URL, the owning topology id, a type code and a boolean state, each
 * read and written through plain getters and setters with no checks.
 */
package com.ralsarex.toptea.sysmgr.topo;

/**
 * 拓扑模版上的设备信息
 * 
 *
 */
public class ToPoObject {

	/**
	 * The moStr argument is stored as the metadata; type, imgurl, topoid and mostate keep their
	 * field defaults.
	 */
	public ToPoObject(String id, String lable, int x, int y, String moStr,
			String inheritType) {
		this.lable = lable;
		this.id = id;
		this.x = x;
		this.y = y;
		this.metadata = moStr;
		this.inheritType = inheritType;
	}

	/**
	 * Leaves every field at its default: empty strings, zero coordinates and type TYPE_MO.
	 */
	public ToPoObject() {
	}

	private String lable = "";
	private String id = "";

	private int x = 0;
	private int y = 0;
	/**
	 * The default of 1 equals TYPE_MO; setType accepts any int, not only TYPE_MO or TYPE_LINK.
	 */
	private int type = 1;
	public static final int TYPE_MO = 1;
	public static final int TYPE_LINK = 2;
	private String metadata = "";
	private String inheritType = "";
	private String imgurl = "";
	private String topoid = "";
	public void setLable(String lable){
		this.lable = lable;
	}
	public String getLable(){
		return lable;
	}
	
	public void setID(String id){
		this.id = id;
	}
		
	public String getID(){
		return id;
	}

	public void setX(int x){
		this.x = x;
	}
	public int getX(){
		return x;
	}
	
	public void setY(int y){
		this.y = y;
	}
	public int getY(){
		return y;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public int getType(){
		return type;
	}
	
	public void setMetaData(String metadata) {
		this.metadata = metadata;
	}

	public String getMetaData() {
		return metadata;
	}

	public void setInheritType(String inheritType){
		this.inheritType = inheritType;
	}
	
	public String getInheritType(){
		return inheritType;
	}
	
	public void setImgUrl(String imgurl){
		this.imgurl = imgurl;
	}
	
	public String getImgUrl(){
		return imgurl;
	}
	
	public void setToPoId(String topoid){
		this.topoid = topoid;
	}
	
	public String getToPoId(){
		return topoid;
	}
	/**
	 * Starts as true under both constructors until setMoState changes it.
	 */
	private boolean mostate = true;
	public void setMoState(boolean mostate){
		this.mostate = mostate;
	}
	
	public boolean getMoState(){
		return this.mostate;
	}
}
