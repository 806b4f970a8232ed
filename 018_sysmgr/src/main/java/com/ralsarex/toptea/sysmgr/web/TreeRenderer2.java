package com.ralsarex.toptea.sysmgr.web;

import java.io.PrintWriter;

import javax.swing.tree.TreeModel;

/**
 * 树结点的绘制器：TreeServlet用它输出每个结点和页面所需的脚本函数。
 * 包装一个普通的TreeRenderer；需要定位结点的渲染器覆盖getObjectPath。
 */
public class TreeRenderer2 implements TreeRenderer {

	private TreeRenderer renderer;

	public TreeRenderer2(TreeRenderer renderer) {
		this.renderer = renderer;
	}

	public String getIdentity(Object node) {
		return renderer.getIdentity(node);
	}

	public String getLinkURL(Object node) {
		return renderer.getLinkURL(node);
	}

	public String getTarget(Object node) {
		return renderer.getTarget(node);
	}

	public String getIconURL(Object node) {
		return renderer.getIconURL(node);
	}

	/**
	 * 从根到标识为identity的结点的路径；不知道时返回null（不定位）。
	 */
	public Object[] getObjectPath(String identity) {
		return null;
	}

	/**
	 * closeImage(id)：结点收缩时调用。
	 */
	public String closeImageFunction() {
		return "function closeImage(id) {}";
	}

	/**
	 * selectNodeById(id)：选中页面上编号为id的结点。
	 */
	public String selectNodeByIdFunction() {
		return "var selectedNode = null;\n"
			+ "function selectNodeById(id) {\n"
			+ "   var n = document.getElementById('n' + id);\n"
			+ "   if(!n) return false;\n"
			+ "   if(selectedNode) selectedNode.style.fontWeight = 'normal';\n"
			+ "   n.style.fontWeight = 'bold';\n"
			+ "   selectedNode = n;\n"
			+ "   return true;\n"
			+ "}";
	}

	/**
	 * selectNodeByIdentity(identity)：按结点标识选中结点，页面上没有时返回false。
	 */
	public String selectNodeByIdentityFunction() {
		return "function selectNodeByIdentity(identity) {\n"
			+ "   var links = document.getElementsByTagName('A');\n"
			+ "   for(var i=0; i<links.length; i++) {\n"
			+ "      if(links[i].getAttribute('identity') == identity)\n"
			+ "         return selectNodeById(links[i].id.substring(1));\n"
			+ "   }\n"
			+ "   return false;\n"
			+ "}";
	}

	/**
	 * 输出结点的图标和链接。passedState为CHK_HPASSED的结点只显示，不可点击。
	 */
	public void draw(String ctxPath, TreeModel tm, String id, Object node, PrintWriter out,
			int passedState, boolean expanded) {
		String icon = getIconURL(node);
		if (icon != null) {
			out.print("<img src=\"" + (icon.startsWith("/") ? ctxPath + icon : icon) + "\" />");
		}
		String url = getLinkURL(node);
		String identity = getIdentity(node);
		out.print("<A ID=\"n" + id + "\" identity=\"" + escape(identity) + "\"");
		if (url != null && passedState != TreeFilter.CHK_HPASSED) {
			out.print(" HREF=\"" + escape(url) + "\" onclick=\"selectNodeById('" + id + "')\"");
			String target = getTarget(node);
			if (target != null) {
				out.print(" TARGET=\"" + escape(target) + "\"");
			}
		}
		out.print(">" + escape(String.valueOf(node)) + "</A>");
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;")
				.replaceAll(">", "&gt;");
	}
}
