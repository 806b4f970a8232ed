/*
 * Renders a Swing TreeModel as HTML table rows with expand and collapse icons, keeping each node's
 * open state in a shared map keyed by the list of nodes from the root. walk emits the whole tree
 * with its client-side script and a hidden iframe. loadNode answers a request made through that
 * iframe: it builds a page whose update() script splices freshly rendered rows into the parent
 * page, or collapses a node there. walkNode, drawNode and drawChildren recurse depth first,
 * descending only into open nodes.
 */
package com.ralsarex.toptea.sysmgr.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeModel;

class TreeWalker {
	public TreeWalker() {
	}

	private static String escapeJsString(String s) {
		if(s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++) {
			char ch = s.charAt(i);
			if(ch < 0x20 || ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>'
				|| ch == '&' || ch == '\u2028' || ch == '\u2029') {
				sb.append(String.format("\\u%04x", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Linear scan over the whole map comparing each NodeState's string id. It returns the path key
	 * itself, or null when no entry matches or id is null.
	 */
	public List getPath(Map stateMap, String id) {
		for(Iterator it = stateMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry)it.next();
			NodeState ns = (NodeState) e.getValue();
			if(ns.getStringId().equals(id)) {
				return (List) e.getKey();
			}
		}
		return null;
	}

	public void loadNode(String ctxPath, String thisUrl, 
		PrintWriter out, 
		TreeModel tm, TreeFilter filter, TreeRenderer2 renderer, 
		Map stateMap, String lastId, String changeId, boolean newState,
		Comparator c) {
		// When both the previously changed node and the current one are known, every node on the
		// old path that is not on the new path gets collapsed.
		List lpath = getPath(stateMap, lastId);
		List npath = getPath(stateMap, changeId);
		List shrinkPath = null;
		String closeId = null;
		if(lpath != null && npath != null) {
			shrinkPath = new ArrayList(lpath.size());
			for(int i=0; i<lpath.size(); i++) {
				shrinkPath.add(lpath.get(i));
				// A prefix is closed when the old path is longer than the new one at this depth,
				// or differs from it here.
				if(i >= npath.size() || !(lpath.get(i).equals(npath.get(i)))) {
					// shrinkPath is looked up while it is still being grown; List equality makes
					// the prefix match the stored key of the same length.
					NodeState ns = (NodeState) stateMap.get(shrinkPath);
					ns.setState(false);
					if(closeId == null) { closeId = ns.getStringId(); }
				}
			}
		}

		out.println("<html><head>");
		out.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
		out.println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
		out.println("</head>");
		out.println("<script> <!--");
		out.println("function update() {");
		// Only the first, shallowest closed node is sent to the page, since closing it there
		// removes the rows beneath it.
		if(closeId != null) {
			out.println("parent.closeNode('"+closeId+"')");
		}
		if(newState) {
			// Six parentNode steps climb from the anchor through td, tr, tbody, table and td to
			// the outer row that drawNode emits for this node.
			out.println("var r  = parent.document.getElementById('"+escapeJsString(changeId)+"').parentNode.parentNode.parentNode.parentNode.parentNode.parentNode;");
			out.println("var span =r.ownerDocument.createElement('span');");
			out.println("span.innerHTML = tableXML;");
			out.println("var table=span.firstChild;");
			out.println("var trs = new Array();");
			out.println("for(var j=0; j<table.rows.length; j++) trs[j] = table.rows[j];");
			// Replaces row r with the new rows: the rows after r are queued behind the new ones, r
			// and everything after it are removed, then the queue is appended in order.
			out.println("with(r.parentNode) {");
			out.println("var p = r.rowIndex;");
			out.println("for (var j = p+1; j < rows.length; j++) {");
			out.println("   trs[trs.length] = rows[j];");
			out.println("}");
			out.println("for (var j = rows.length; --j>=p; ) {");
			out.println("   removeChild(rows[j]);");
			out.println("}");
			out.println("for (var j = 0; j < trs.length; j++) {");
			out.println("   appendChild(trs[j]);");
			out.println("}}");
		} else {
			out.println("parent.closeNode('"+escapeJsString(changeId)+"')");
		}
		out.println("if(parent.onTreeUpdated)parent.onTreeUpdated();}");
		out.print("var tableXML=\"");
		// Escapes the table markup so it can sit inside a JavaScript string literal
		PrintWriter jsout = new PrintWriter(new Writer() {
			public void close() throws IOException {
			}
			public void flush() throws IOException {
				out.flush();
			}
			public void write(char[] cbuf, int off, int len) throws IOException {
				for(int i=off; i<off+len; i++) {
					if(cbuf[i]=='\n') {
						out.write("\\n");
					} else if(cbuf[i]=='\r') {
						out.write("\\r");
					} else if(cbuf[i]=='\\') {
						out.write("\\\\");
					} else if(cbuf[i]=='<') {
						// Writing '<' as \x3c keeps a </script> sequence inside the markup from
						// ending the script block early.
						out.write("\\x3c");
					} else if(cbuf[i]=='"') {
						out.write("\\\"");
					} else {
						out.write(cbuf[i]);
					}
				}
			}
		});

		jsout.print("<table><tbody>");

		// Walking from the root with pass false draws nothing until the changed node is reached,
		// so only that node and its visible subtree land in tableXML.
		if(newState) {
			Object rn = TreeServlet.getRoot(tm, filter);
			if(rn != null) {
				List nodePath = new ArrayList(1);
				nodePath.add(rn);
				walkNode(ctxPath, thisUrl, tm, filter, renderer, null, rn, filter == null ? 2 : filter.accept(rn), true, 
					nodePath, "", jsout, stateMap, changeId, newState, false, c
				);
			}
		} else {
			// Collapsing needs no rows; the table stays empty and update() calls closeNode
			// instead.
			List nodePath = getPath(stateMap, changeId);
			NodeState ns  = (NodeState) stateMap.get(nodePath);
			if(ns != null) {
				ns.setState(false);
			}
		}

		jsout.print("</tbody></table>");

		out.println("\";");
		out.println("--></script>");
		out.print("<body onload=\"update()\"></body></html>");
		
	}
	/**
	 * Full render: pass is true from the root, so every node on an open path is drawn, and the
	 * stored state is applied to the node whose id equals changeId.
	 */
	public void walk(String ctxPath, String thisUrl, 
		PrintWriter out, 
		TreeModel tm, TreeFilter filter, TreeRenderer2 renderer, 
		Map stateMap, String changeId, boolean newState,
		Comparator c) {

		Object rn = TreeServlet.getRoot(tm, filter);

		out.println("<script> <!--");
		out.println(renderer.closeImageFunction());
		out.println(renderer.selectNodeByIdFunction());
		out.println(renderer.selectNodeByIdentityFunction());

		// count is the number of siblings before the anchor, which equals the number of
		// indentation images in front of it.
		out.println("function closeNode(id) {");
		out.println("var count = 0;");
		out.println("var a = document.getElementById(id);");
		out.println("if(!a) return;");
		out.println("for(var p=a; p.previousSibling!=null; p = p.previousSibling) {");
		out.println("   count ++;");
		out.println("};");
		out.println("a.firstChild.src = a.firstChild.src.replace(/minus/, 'plus');");
		out.println("closeImage(id);");
		out.println("a.href = a.href.replace(/,0/, ',1');");
		out.println("var r = a.parentNode.parentNode.parentNode.parentNode.parentNode.parentNode.nextSibling;");
		out.println("for(var i=0; r!=null; i++) {");
		// Reaches the images in the first cell of the following row's inner table, the same
		// structure drawNode writes.
		out.println("var children = r.childNodes[0].childNodes[0].childNodes[0].childNodes[0].childNodes[0].childNodes;");
		out.println("if(children.length<=count)");
		out.println("   break;");
		out.println("var x = children[count];");
		out.println("if(x.tagName != 'IMG')");
		out.println("   break;");
		// An empty or line image at this node's depth marks a deeper descendant, so that row is
		// removed; any other image ends the subtree.
		out.println("if(x.src && (x.src.indexOf('empty.gif') != -1 || x.src.indexOf('line.gif') != -1)) {");
		out.println("   nr = r.nextSibling;");
		out.println("   r.parentNode.removeChild(r);");
		out.println("   r = nr;");
		out.println("} else {break;}");
		out.println("}");
		out.println("}");
		out.println("function loadNode(id, state) {");
			out.println("   var a = document.getElementById(id);");
			out.println("   a.blur();");
			out.println("   a.firstChild.src =a.firstChild.src.replace(/plus.*gif/, 'loading.gif');");
			// thisUrl is concatenated directly, so it must already end with a query separator such
			// as ? or &.
			out.println("   document.getElementById('hiddenframe').src = \""+thisUrl+"id=\"+id+\"&ec=\"+state;");
		out.println("}");

		out.println("function locateNode(identity) {");
		out.println("   if(!selectNodeByIdentity(identity)) {");
		out.println("       document.getElementById('hiddenframe').src = \""+thisUrl+"lc=\"+identity;");
		// If the node is not on the page, the iframe loads it, and update() later calls this
		// one-shot handler to select it.
		out.println("       window.onTreeUpdated = new Function('selectNodeByIdentity(\"'+identity+'\"); window.onTreeUpdated = null;');");
		out.println("   }");
		out.println("}");

		out.println("--></script>");

		out.println("<TABLE class='stree' border=0 cellpadding=0 cellspacing=0><tbody>");
		if(rn != null) {
			List nodePath = new ArrayList(1);
			nodePath.add(rn);
			walkNode(ctxPath, thisUrl, tm, filter, renderer, null, rn, filter == null ? 2 : filter.accept(rn), true, 
				nodePath, "", out, stateMap, changeId, newState, true, c
			);
		}
		out.println("</tbody></TABLE><iframe frameborder=\"0\" width=\"100%\" height=\"0\" name=\"hiddenframe\" id=\"hiddenframe\"></iframe>");
	}


	/**
	 * Recursion step: ensures a NodeState exists for this path, applies any requested state
	 * change, draws when pass is set, then descends. The root is always expanded because pnode is
	 * null.
	 */
	private void walkNode(String ctxPath, String thisUrl, 
		TreeModel tm, TreeFilter filter, TreeRenderer2 renderer, 
		Object pnode, Object node, int passState, boolean isLast, List nodePath, String prefix, 
		PrintWriter out, Map stateMap, String changeId, boolean newState, boolean pass, Comparator c
	) {
		
		boolean isLeaf = tm.isLeaf(node);
		
		// Print node
		NodeState ns = (NodeState) stateMap.get(nodePath);
		if(ns == null) {
			// Double-checked creation under the map's lock, so concurrent walks of the same path
			// end up sharing one NodeState.
			synchronized(stateMap) {
				ns = (NodeState) stateMap.get(nodePath);
				if(ns == null) {
					ns = new NodeState();
					stateMap.put(nodePath, ns);
				}
			}
		}
		String id = ns.getStringId();

		if(changeId != null && changeId.equals(id)) {
			// change state..
			ns.setState(newState);
			// Setting pass here only affects this call and its descendants, because pass is passed
			// by value; later siblings keep the caller's value.
			pass = true;
		}

		if(pass) {
			drawNode(ctxPath, thisUrl, 
				tm, renderer, pnode, node, isLast, isLeaf, prefix, 
				out, passState, ns, id	
			);	
		}

		// Print children...
		if(ns.getState() || pnode == null) {
			if(!tm.isLeaf(node)) {
				drawChildren(ctxPath, thisUrl, 
					tm, filter, renderer, pnode, node, isLast, nodePath, prefix, 
					out, stateMap, changeId, newState, pass, c
				);
			}
		}

	}


	/**
	 * Emits one outer row holding an inner one-row table: the indentation prefix and connector or
	 * toggle image for non-root nodes, then the renderer's own cell.
	 */
	private void drawNode(String ctxPath, String thisUrl, 
		TreeModel tm, TreeRenderer2 renderer, Object pnode, Object node, 
		boolean isLast, boolean isLeaf, String prefix, 
		PrintWriter out, int passedState, NodeState ns, String id
	) {

		out.print("<tr><td><table cellSpacing=\"0\"><tbody><tr>");

		// Print Line
		if(pnode != null) {
			out.print("<td>");
			out.print(prefix);
			if(isLeaf) {
				if(isLast) {
					out.print("<img src=\""+ctxPath+"/images/joinbottom.gif\" />");
				} else {
					out.print("<img src=\""+ctxPath+"/images/join.gif\" />");
				}
			} else {
				// The second loadNode argument requests the opposite of the current state: 0
				// closes an open node, 1 opens a closed one.
				out.print("<A ID="+id+" HREF=\"javascript:loadNode("+id+","+(ns.getState()?0:1)+");\" >");
				if(ns.getState()) {
					if(isLast) {
						out.print("<img  src=\""+ctxPath+"/images/minusbottom.gif\" />");
					} else {
						out.print("<img  src=\""+ctxPath+"/images/minus.gif\" />");
					}
				} else {
					if(isLast) {
						out.print("<img  src=\""+ctxPath+"/images/plusbottom.gif\" />");
					} else {
						out.print("<img  src=\""+ctxPath+"/images/plus.gif\" />");
					}
				}
				out.print("</A>");
			}
			out.print("</td>");
		}

		out.print("<TD>");
		renderer.draw(ctxPath, tm, id, node, out, passedState, ns.getState());
		out.print("</TD></TR></tbody></TABLE></TD></TR>");
	}

	/**
	 * Pairs a child with its filter result so that the comparator and the recursion see both.
	 */
	static class NodeWrapper {
		public Object node;
		public int	passedState;
	}

	private void drawChildren(String ctxPath, String thisUrl, 
		TreeModel tm, TreeFilter filter, TreeRenderer2 renderer, 
		Object pnode, Object node, boolean isLast, List nodePath, String prefix, 
		PrintWriter out, Map stateMap, String changeId, boolean newState, boolean pass, Comparator c
	) {

		// Update prefix
		if(pnode != null) {
			// The prefix gains one image per non-root ancestor. A node whose depth-one ancestor
			// was not last and whose depth-two parent was last gets line.gif followed by
			// empty.gif.
			if(isLast)	{
				prefix += "<img src=\""+ctxPath+"/images/empty.gif\" />";
			} else {
				prefix += "<img src=\""+ctxPath+"/images/line.gif\" />";
			}
		}

		// Prepare children...
		int childCount = tm.getChildCount(node);
		ArrayList children = new ArrayList(childCount);
		for(int i=0; i<childCount; i++) {
			Object cd = tm.getChild(node, i);
			int childPassState = filter == null ? TreeFilter.CHK_PASSED : filter.accept(cd);
			// Children the filter rejects as CHK_PASSLESS are dropped before sorting, so they
			// never reach the page or the state map.
			if(childPassState != TreeFilter.CHK_PASSLESS) {
				NodeWrapper nw = new NodeWrapper();
				nw.node = cd;
				nw.passedState = childPassState;
				children.add(nw);
			}
		}

		// The comparator receives NodeWrapper instances, not raw tree nodes.
		Collections.sort(children, c);

		for(int i=0; i<children.size(); i++) {
			NodeWrapper nw = (NodeWrapper)children.get(i);
			List cdNodePath = new ArrayList(nodePath.size()+1);
			cdNodePath.addAll(nodePath);
			cdNodePath.add(nw.node);
			// isLast is taken after filtering and sorting, so the bottom connector goes on the
			// last child actually shown.
			walkNode(ctxPath, thisUrl, 
				tm, filter, renderer, node, nw.node, nw.passedState, i==children.size()-1, 
				cdNodePath, prefix, out, stateMap, changeId, newState, pass, c
			);
		}
	}

}
