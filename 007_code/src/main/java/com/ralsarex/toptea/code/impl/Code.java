package com.ralsarex.toptea.code.impl;

/**
 * <p>标题: 代码种类及代码的数据结构</p>
 * <p>描述: 代码结构定义</p>
 */

public class Code {
	private String category;

	private String value;

	private String caption;

	private Code parent;

	private String path;

	public Code(String category, String value, String caption) {
		this.category = category;
		this.value = value;
		this.caption = caption;
	} // end constructor

    public Code() {
    } // end constructor

    public Code createChild(String value, String caption) {
		Code child = new Code(category, value, caption);
		child.parent = this;
		return child;
	} // end createChild

    public void addChild(Code codee) {
		if (!codee.category.equals(category)) {
			throw new IllegalArgumentException();
		}
		codee.parent = this;
	} // end addChild

    public String getCaption() {
		return caption;
	} // end getCaption

    public void setCaption(String caption) {
		this.caption = caption;
	} // end setCaption

    public String getCategory() {
		return category;
	} // end getCategory

    public void setCategory(String category) {
		this.category = category;
	} // end setCategory

    public Code getParent() {
		return parent;
	} // end getParent

    public void setParent(Code parent) {
		this.parent = parent;
	} // end setParent

    private StringBuffer getPath(StringBuffer path) {
		if (parent != null) {
			parent.getPath(path);
		} else {
			path.append(category);
		} // end if

        path.append("/").append(value);
		return path;
	} // end getPath

    public String getPath() {
		if (path == null) {
			path = getPath(new StringBuffer()).toString();
		} // end if

        return path;
	} // end getPath

    public void setPath(String path) {
		this.path = path;
	} // end setPath

    public String getValue() {
		return value;
	} // end getValue

    public void setValue(String value) {
		this.value = value;
	} // end setValue

    public boolean equals(Object obj) {
		if (obj instanceof Code) {
			Code code = (Code) obj;
			return code.getPath().equals(getPath())
					&& (caption == null ? code.caption == null : caption.equals(code.caption));
		}
		return false;
	} // end equals

    public int hashCode() {
		return value.hashCode();
	} // end hashCode
} // end Code
