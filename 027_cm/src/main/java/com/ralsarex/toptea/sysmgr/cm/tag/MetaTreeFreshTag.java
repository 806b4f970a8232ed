/*
 * JSP tag extending MetaTreeTag that renders a read-only text box; choosing a node in the popup
 * tree reloads the page with the chosen id. The constructor sets the parent's div style, the fixed
 * div id "group_combox_div" and the "onSelected" callback. makeFooter closes the preceding script
 * and div, writes the input, and emits the same open and delayed-close script as the other tree
 * box tags. Instead of filling fields, onSelected sets window.location to url with a meta
 * parameter holding the chosen id, so no hidden input is written.
 */
package com.ralsarex.toptea.sysmgr.cm.tag;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

import org.springframework.web.util.HtmlUtils;

public class MetaTreeFreshTag extends MetaTreeTag {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Used as both the name and the id of the text input, and by the script to attach mouseout.
	 */
	private String name;
	
	/**
	 * Must be set; makeFooter calls url.indexOf, so a null url throws during rendering.
	 */
	private String url;
	
	/**
	 * Shown in the text box, HTML-escaped, only when non-empty.
	 */
	private String namevalue;
	
	public MetaTreeFreshTag() {
        setDivStyle("border: 1 solid #999999; left:0px; top:0px; width:200px; height:250px; hite-space: nowrap; position:  absolute; visibility: hidden;overflow: scroll; background-color:#FFFBF7;z-index: 9998;");
        setDivId("group_combox_div");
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
        out.println("  readonly=\"true\" onclick='openGroupTree(event)'/>");
        out.println("<script>");
        out.println("var group_combox_div_close = false;");
        out.println("function openGroupTree(e) {");
        out.println("group_combox_div_close = false;");
        out.println("var div = document.getElementById(\"group_combox_div\");");
        out.println("if(div.style.visibility != \"visible\") {");
        // Picks the clicked element via srcElement when document.all exists, else the event
        // target.
        out.println("var t; if(document.all) t = e.srcElement; else t = e.target;");
		//下列代码兼容ie,firefox
        out.println("div.style.left = getAbsoluteX(t)+'px'"); 
        // Places the div 4px below the input: input Y 100 with clientHeight 20 gives top 124px.
        out.println("div.style.top =  getAbsoluteY(t)+t.clientHeight + 4+'px'"); 
        out.println("div.style.visibility = \"visible\"; } }");

        // The div hides only if the close flag is still set 150ms after closeGroupTree;
        // openGroupTree clears it in between.
        out.println("function realCloseGroupTree() {");
        out.println("if(group_combox_div_close ==true) {"); 
		out.println("document.getElementById(\"group_combox_div\").style.visibility = \"hidden\";" );
		out.println("group_combox_div_close = false; } }" );
		out.println("function closeGroupTree() {");
        out.println("group_combox_div_close = true;") ;
        out.println("window.setTimeout(realCloseGroupTree, 150); }" );

		out.println("function getAbsoluteX(e){var l=e.offsetLeft;while(e=e.offsetParent){l+=e.offsetLeft;}return l;}" );
		out.println("function getAbsoluteY(e){var r=e.offsetTop;while(e=e.offsetParent){r+=e.offsetTop;}return r;}" );
		out.print("document.getElementById(\"" );
		out.print(name) ;
		out.println("\").onmouseout=closeGroupTree;") ;
        out.println("document.getElementById(\"group_combox_div\").onmouseout=closeGroupTree;") ;
        out.println("function onSelected(groupId, groupName) {" );
        
        //选中后带上meta参数刷新页面
        if(url.indexOf("?")>-1)
        	out.println("window.location='" + url + "&meta='+groupId;");
        else
        	out.println("window.location='" + url + "?meta='+groupId;");
        
        out.println("document.getElementById(\"group_combox_div\").style.visibility = \"hidden\"; }" );

        out.println("</script>");
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNamevalue() {
		return namevalue;
	}

	public void setNamevalue(String namevalue) {
		this.namevalue = namevalue;
	}
}
