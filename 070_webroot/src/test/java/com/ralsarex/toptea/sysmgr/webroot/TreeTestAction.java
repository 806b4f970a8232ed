package com.ralsarex.toptea.sysmgr.webroot;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import com.ralsarex.toptea.sysmgr.web.TreeRenderer;

/**
 * A Struts action of the tests only, mapped from META-INF/webroot-test-struts.xml: puts a tree
 * model and its renderer into the session for TreeServlet.
 */
public class TreeTestAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		DefaultMutableTreeNode branch = new DefaultMutableTreeNode("branch");
		branch.add(new DefaultMutableTreeNode("leaf"));
		root.add(branch);
		request.getSession().setAttribute("testTree", new DefaultTreeModel(root));
		request.getSession().setAttribute("testRenderer", new TreeRenderer() {
			public String getIdentity(Object node) {
				return node.toString();
			}

			public String getLinkURL(Object node) {
				return "show.jsp?n=" + node;
			}

			public String getTarget(Object node) {
				return "main";
			}

			public String getIconURL(Object node) {
				return null;
			}
		});
		return mapping.findForward("tree");
	}
}
