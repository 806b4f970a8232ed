<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ page import="java.util.*, com.ralsarex.toptea.context.Context, com.ralsarex.toptea.portal.*" %>
<%
	// The user's portal: move (move, column, index) or enable/disable (enable, enabled) a portlet, then show the columns
	PortalManager portal = (PortalManager) Context.getContext().getAttribute("portalManager");
	if (request.getParameter("move") != null) {
		portal.setPortlet(request.getParameter("move"), Integer.parseInt(request.getParameter("column")), Integer.parseInt(request.getParameter("index")));
	}
	if (request.getParameter("enable") != null) {
		portal.setEnabled(request.getParameter("enable"), "true".equals(request.getParameter("enabled")));
	}
	Portlet[][] columns = portal.getUserPortlets();
	String[] widths = portal.getColumns();
	Set shown = new HashSet();
	String ctx = request.getContextPath();
%>
<html>
<head><title>门户</title></head>
<body>
<table><tr>
<% for (int i = 0; i < columns.length; i++) { %>
<td class="column" width="<%= widths[i] %>" valign="top">
<% for (int j = 0; j < columns[i].length; j++) { Portlet p = columns[i][j]; shown.add(p.getId()); %>
<div class="portlet" id="<%= p.getId() %>">
  <b><%= p.getName() %></b>
  <% if (p.getMoreUrl() != null) { %><a href="<%= ctx + p.getMoreUrl() %>">更多</a><% } %>
  <a href="?enable=<%= p.getId() %>&amp;enabled=false">关闭</a>
  <iframe src="<%= ctx + p.getUrl() %>"></iframe>
</div>
<% } %>
</td>
<% } %>
</tr></table>
<ul class="disabled">
<% for (Iterator it = portal.getAllPortlets().values().iterator(); it.hasNext();) { Portlet p = (Portlet) it.next(); if (!shown.contains(p.getId())) { %>
<li id="<%= p.getId() %>"><%= p.getName() %> <a href="?enable=<%= p.getId() %>&amp;enabled=true">打开</a></li>
<% } } %>
</ul>
</body>
</html>
