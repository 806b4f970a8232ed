/*
 * A JSP tag that writes the config manager's metadata tree model out as a client-side dTree.
 * doStartTag runs three steps in order. makeHeader links the dTree stylesheet and script, opens
 * the container div, declares the tree variable and adds every node through makeNodes. writeTree
 * emits the document.write call, and makeFooter closes the script and the div. makeHeader must run
 * first, because it sets treeId and renderer, which the other steps read.
 */
package com.ralsarex.toptea.sysmgr.cm.tag;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.web.TreeRenderer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;
import javax.swing.tree.TreeModel;

public class MetaTreeTag extends TagSupport {
    private static final long serialVersionUID = 1L;

    private String onSelected;
    private String divId;
    private String divStyle;
    
    /**
     * Starts from this object's hashCode and is incremented on each generateTreeId call. For
     * example, a hash of 100 yields "dtree100" and leaves id at 101, so repeated calls on one
     * instance give distinct names.
     */
    private int id = hashCode();
    private String treeId;
    
    /**
     * Field initializers run when the tag is constructed, so the Context must already hold a
     * "configManager" attribute at that point, and the model is fetched once per instance.
     */
    ConfigManager configManager = (ConfigManager)(Context.getContext().getAttribute("configManager"));

    TreeModel model = configManager.getMetaTreeModel();
    TreeRenderer renderer = null;

    private void generateTreeId() {
	treeId = "dtree" +id++;
    }

    protected HttpServletRequest getRequest() {
	return (HttpServletRequest) pageContext.getRequest();
    }

    protected void makeHeader() throws IOException {
        HttpServletRequest request = getRequest();

        // Created before any node is written, since makeNodes calls renderer.getIdentity for every
        // node.
        renderer = new MyTreeRenderer( request.getContextPath() );

	JspWriter out = pageContext.getOut();
	             
        generateTreeId();

         //writing scripts for loading dtree
         out.println("<link rel='StyleSheet' href='"+ request.getContextPath() +"/css/dtree.css' type='text/css' />");
         out.println("<script type='text/javascript' src='"+ request.getContextPath() +"/js/dtree.js'></script>");

         //writing the div to contain dtree
         out.print("<div align='left'");
         if( divId != null ){ out.print(" id="); out.print(divId); }
         if( divStyle != null ){ out.print(" style=\""); out.print(divStyle); out.print("\" "); }
         out.println(" class='dtree' onmouseover='openGroupTree(event)'>");
     
         //writing the instance for dtree
         out.println("<script type='text/javascript'>");
         out.print("var "); out.print(treeId); out.print(" = new dTree('"); out.print(treeId);
         out.print("','"); out.print(request.getContextPath()); out.println("/images/');"); 
         // makeNodes uses the name 'group_root' as the parent id of the model's root, so this
         // literal must stay in step with that method.
         out.print(treeId); out.println(".root = new Node('group_root');");
     
         String modelName="metaTree";
         String rendererName="metaTree.renderer";
                     
    
         Object node = model.getRoot();
         // Recursion adds each node before its children, so every parent id already exists in the
         // dTree when a child refers to it.
         makeNodes(null, node, out);
    }

    public int doStartTag() throws JspException {
        try {
            makeHeader();
            writeTree();
            makeFooter();
        } catch (java.io.IOException ex) {
            throw new JspException(ex);
        }
        return SKIP_BODY;
    }

    protected void writeTree() throws java.io.IOException {
	     JspWriter out = pageContext.getOut();

         out.print("document.write("); out.print(treeId); out.println(");");
    }

    protected void makeFooter() throws java.io.IOException {
	     JspWriter out = pageContext.getOut();
         out.println("</script>");
         out.println("</div>");
    }

    /**
     * Writes one dTree add call per node, giving its id, its parent id, its HTML-escaped label, a
     * click action and two fixed page.gif icons, then recurses over the children. Only the root,
     * with a null parent, gets "null" as its action.
     */
    protected void makeNodes(Object parent, Object group,JspWriter out) throws java.io.IOException{

         out.print(treeId);
         out.print(".add('"); out.print(escapeJs(renderer.getIdentity(group), "\\"));

         out.print("','");out.print((parent==null)?"group_root":escapeJs(renderer.getIdentity(parent), "\\"));

         out.print("','");out.print(escapeJs(escapeHtml(group.toString()), "\\"));

         out.print("',");
         if( parent != null ){
             out.print("'javascript:"); out.print(onSelected); 
             out.print("(\\'");
             out.print(escapeJs(renderer.getIdentity(group), "\\\\"));
             out.print("\\',\\'");
             out.print(escapeJs(group.toString(), "\\\\"));
             out.print("\\')'");
         }
         else {
             out.print("null");
         }

         out.print(" , null, null, '"); out.print(getRequest().getContextPath());
         out.print("/images/page.gif', '"); out.print(getRequest().getContextPath());
         out.println("/images/page.gif');");

         for( int i=0; i<model.getChildCount(group); i++ ){
                 Object child = model.getChild(group,i);
                 makeNodes(group, child, out);
	          }
    }
    
    private static String escapeJs(String s, String backslash) {
        String value = String.valueOf(s);
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c) && c != '\u2028' && c != '\u2029'
                    || c == ' ' || c == '.' || c == '_' || c == '-' || c == ',') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append(backslash).append('u');
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    private static String escapeHtml(String s) {
        String value = String.valueOf(s);
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public String getOnSelected() {
        return onSelected;
    }
    
    public void setOnSelected(String onSelected) {
        this.onSelected = onSelected;
    }
    
    public String getDivId() {
        return divId;
    }
    
    public void setDivId(String divId) {
        this.divId = divId;
    }
    
    public String getDivStyle() {
        return divStyle;
    }
    
    public void setDivStyle(String divStyle) {
        this.divStyle = divStyle;
    }
    
    public String getTreeId() {
        return treeId;
    }
}
