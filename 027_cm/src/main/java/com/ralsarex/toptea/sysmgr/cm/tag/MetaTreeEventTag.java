/*
 * JSP tag extending MetaTreeTag that renders a read-only text box and a hidden field filled from a
 * popup tree. Unlike the inline-handler variant, the element ids and the submitted names are set
 * apart: the text box has id name and form name textname, and the hidden input has id id and form
 * name hiddenname. The constructor configures the parent's div style, the fixed div id and the
 * "onSelected" callback. makeFooter closes the preceding script and div, writes both inputs, then
 * script that binds click and mouse handlers by element id. A pointer moving from the box into the
 * div cancels the pending hide.
 */
package com.ralsarex.toptea.sysmgr.cm.tag;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.springframework.web.util.HtmlUtils;

/**
 * 功能：输入框，点击出现下拉树
 */
public class MetaTreeEventTag extends MetaTreeTag{

	private static final long serialVersionUID = 1L;
	
	//输入框名称    id属性   显示值
	private String name; 
	//隐藏域ID    提交值
	private String id; 
	//名称 (显示值)  value属性
	private String namevalue;
	//标识 (提交值)  隐藏域value值
	private String idvalue;
	//输入框   显示值 名称(返回值)
	private String textname;
	//隐藏域 返回值 名称
	private String hiddenname;
	
	/**
	 * The div id set here is the literal the generated script looks up, so the two must match.
	 */
	public MetaTreeEventTag(){
        setDivStyle("border: 1 solid #999999; left:0px; top:0px; width:200px; height:250px; hite-space: nowrap; position:  absolute; visibility: hidden;overflow: scroll; background-color:#FFFBF7;z-index: 9998;");
        //设置DIV标识
        setDivId("group_combox_div");
        //选树后调用的方法
        setOnSelected("onSelected");
	}
		
	/**
	 * The script finds elements by name and id, not by textname or hiddenname, so those two only
	 * affect the submitted parameter names.
	 */
	protected void makeFooter() throws IOException {
		JspWriter out = this.pageContext.getOut();
        out.println("</script>");
        out.println("</div>");     
        //输入框
        out.print("<input name=");
        out.print(textname);
        
        out.print(" type=\"text\" id=");
        out.print(name);
        if(this.namevalue != null && namevalue.length() > 0)
        	out.println(" value=\""+ HtmlUtils.htmlEscape(this.namevalue) + "\"");
        out.println("  readonly=\"true\" />");
        
        
        //隐藏域
        out.print("<input id="); 
        out.print(id);
        
        out.print(" type=\"hidden\" name=");
        out.print(hiddenname);
        
        if(this.idvalue != null && idvalue.length() > 0)
        	out.println(" value=\""+ HtmlUtils.htmlEscape(this.idvalue) + "\"");
        
        out.println(" />"); 
        
        out.println("<script>");
        out.println("var group_combox_div_close = false;");
        out.println("function openGroupTree() {");
        out.println("group_combox_div_close = false;");
        out.println("var div = document.getElementById(\"group_combox_div\");");
        out.println("if(div.style.visibility != \"visible\") {");
        // The position is taken from the text input itself and assigned with a px unit.
        out.println("var src = document.getElementById(\"" + name + "\");");
        out.println("div.style.left = getAbsoluteX(src) + \"px\";"); 
        // Example: a box at Y 100 with clientHeight 20 puts the div top at 124px, 4px below the
        // box.
        out.println("div.style.top = (getAbsoluteY(src) + src.clientHeight + 4) + \"px\";"); 
        out.println("div.style.visibility = \"visible\"; } }");
        
        out.println("function getAbsoluteX(e)");
        out.println("{var l=e.offsetLeft;while(e=e.offsetParent){l+=e.offsetLeft;}return l;}");
        out.println("function getAbsoluteY(e)");
        out.println("{var t=e.offsetTop;while(e=e.offsetParent){t+=e.offsetTop;}return t;}");

        // Hides only if the flag is still set 150ms after closeGroupTree; openGroupTree clears it
        // in between.
        out.println("function realCloseGroupTree() {");
        out.println("if(group_combox_div_close ==true) {"); 
		out.println("document.getElementById(\"group_combox_div\").style.visibility = \"hidden\";" );
		out.println("group_combox_div_close = false; } }" );
		
		out.println("function closeGroupTree() {");
        out.println("group_combox_div_close = true;") ;
        out.println("window.setTimeout(realCloseGroupTree, 150); }" );

        out.print("document.getElementById(\"" );
		out.print(name) ;
		// Handlers are assigned here rather than inline, so this script must come after the input
		// it looks up.
		out.println("\").onclick=openGroupTree;");
		out.print("document.getElementById(\"" );
		out.print(name) ;
		out.println("\").onmouseout=closeGroupTree;") ;
        out.println("document.getElementById(\"group_combox_div\").onmouseout=closeGroupTree;") ;
        // Mouseover on the div calls openGroupTree, which clears the close flag, so moving the
        // pointer from the box into the div cancels the hide.
        out.println("document.getElementById(\"group_combox_div\").onmouseover=openGroupTree;") ;
        
        // The tree calls this with the selected id and name; it fills the visible box and the
        // hidden input and hides the div.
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

	public String getHiddenname() {
		return hiddenname;
	}

	public void setHiddenname(String hiddenname) {
		this.hiddenname = hiddenname;
	}

	public String getTextname() {
		return textname;
	}

	public void setTextname(String textname) {
		this.textname = textname;
	}

}
