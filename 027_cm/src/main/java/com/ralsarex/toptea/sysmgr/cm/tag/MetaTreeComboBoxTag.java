/*
 * JSP tag extending MetaTreeTag that renders a read-only text box and a hidden field filled from a
 * popup tree. The constructor sets the parent's popup div style, the fixed div id
 * "group_combox_div" and the callback name "onSelected" before rendering. makeFooter first prints
 * closing tags for the script and div that come before it in the output, then the two inputs, then
 * script to show the div under the clicked box, hide it after a delay on mouseout, and copy the
 * chosen name and id into the inputs.
 */
package com.ralsarex.toptea.sysmgr.cm.tag;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.springframework.web.util.HtmlUtils;

/**
 * 功能：输入框，下拉树
 */
public class MetaTreeComboBoxTag extends MetaTreeTag{

	private static final long serialVersionUID = 1L;
	
	//输入框名称
	private String name; 
	//输入框ID
	private String id; 
	//名称 (显示值)
	private String namevalue;
	//标识 (提交值)
	private String idvalue;
	
	/**
	 * The generated script refers to the div by this literal id, so the constructor value and the
	 * script must stay the same.
	 */
	public MetaTreeComboBoxTag(){
        setDivStyle("border: 1 solid #999999; left:0px; top:0px; width:200px; height:250px; hite-space: nowrap; position:  absolute; visibility: hidden;overflow: scroll; background-color:#FFFBF7;z-index: 9998;");
        //设置DIV标识
        setDivId("group_combox_div");
        //选树后调用的方法
        setOnSelected("onSelected");
	}
		
	protected void makeFooter() throws IOException {
		JspWriter out = this.pageContext.getOut();
        out.println("</script>");
        out.println("</div>");
        out.print("<input name=");
        out.print(name);
        out.print(" type=\"text\" id=");
        out.print(name);
        if(this.namevalue != null && namevalue.length() > 0)
        	out.println(" value=\""+ HtmlUtils.htmlEscape(this.namevalue) + "\"");
        out.println("  readonly='true' onclick='openGroupTree(event)'/>");
        out.print("<input id=");
        out.print(id);
        out.print(" type=\"hidden\" name=");
        out.print(id);
        
        if(this.idvalue != null && idvalue.length() > 0)
        	out.println(" value=\""+ HtmlUtils.htmlEscape(this.idvalue) + "\"");
        
        out.println(" />"); 
        
        out.println("<script>");
        out.println("var group_combox_div_close = false;");
        out.println("function openGroupTree(e) {");
        out.println("group_combox_div_close = false;");
        out.println("var div = document.getElementById(\"group_combox_div\");");
        out.println("if(div.style.visibility != \"visible\") {");
        // Uses srcElement when document.all exists, otherwise the event's target, to find the
        // clicked input.
        out.println("var t; if(document.all) t = e.srcElement; else t = e.target;");
		//下列代码兼容ie,firefox
        out.println("div.style.left = getAbsoluteX(t)+'px'"); 
        // Places the div 4px below the input: an input at Y 100 with clientHeight 20 gives top
        // 124px.
        out.println("div.style.top =  getAbsoluteY(t)+t.clientHeight + 4+'px'"); 
        out.println("div.style.visibility = \"visible\"; } }");

        // Hides only if the close flag is still set when the timer fires; a call to openGroupTree
        // in the 150ms gap clears it and keeps the div open.
        out.println("function realCloseGroupTree() {");
        out.println("if(group_combox_div_close ==true) {"); 
		out.println("document.getElementById(\"group_combox_div\").style.visibility = \"hidden\";" );
		out.println("group_combox_div_close = false; } }" );
		out.println("function closeGroupTree() {");
        out.println("group_combox_div_close = true;") ;
        out.println("window.setTimeout(realCloseGroupTree, 150); }" );

		// Sums offsetLeft and offsetTop up the offsetParent chain to get page coordinates.
		out.println("function getAbsoluteX(e){var l=e.offsetLeft;while(e=e.offsetParent){l+=e.offsetLeft;}return l;}" );
		out.println("function getAbsoluteY(e){var r=e.offsetTop;while(e=e.offsetParent){r+=e.offsetTop;}return r;}" );
		out.print("document.getElementById(\"" );
		out.print(name) ;
		out.println("\").onmouseout=closeGroupTree;") ;
        out.println("document.getElementById(\"group_combox_div\").onmouseout=closeGroupTree;") ;
        // Named to match setOnSelected; writes the chosen name into the text box and the id into
        // the hidden input, then hides the div.
        out.println("function onSelected(groupId, groupName) {" );
        out.print("document.getElementById(\"" );
		out.print(name) ;
        out.println("\").value=groupName;") ;
        
        out.print("document.getElementById(\"" );
        out.print(id);
        out.println("\").value=groupId;");
        
        out.println("document.getElementById(\"group_combox_div\").style.visibility = \"hidden\"; }" );

        out.println("</script>");
		
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNamevalue() {
		return namevalue;
	}

	public void setNamevalue(String namevalue) {
		this.namevalue = namevalue;
	}

	public String getIdvalue() {
		return idvalue;
	}

	public void setIdvalue(String idvalue) {
		this.idvalue = idvalue;
	}

}
