<%@ page pageEncoding="UTF-8" %><%@ include file="userview.jspf" %><%!
	void tree(View v, JspWriter out) throws java.io.IOException {
		out.print("<li><a href=\"view.jsp?id=" + h(v.getViewId()) + "\">" + h(v.getLable()) + "</a><ul>");
		for (int i = 0; i < v.getChildList().size(); i++) {
			tree((View) v.getChildList().get(i), out);
		}
		out.print("</ul></li>");
	}
%><%
	String id = ids[0];
	if ("saveView".equals(method)) {
		message = manager.saveView(id, request.getParameterValues("obj"), request.getParameterValues("json"));
	} else if ("updateViewLabel".equals(method)) {
		manager.updateViewLabel(id, p(request, "lable"));
	} else if ("delAllByStartid".equals(method)) {
		manager.delAllByStartid(n(request, "del") == null ? null : request.getParameterValues("del"), p(request, "startid"));
	} else if ("export".equals(method)) {
		message = manager.turnToXmlByViewId(String.valueOf(request.getParameter("sub") != null), id, "");
	}
	View view = manager.findViewById(id);
	if (view == null) {
		%><html><body><p>无此视图: <%=h(id)%></p></body></html><%
		return;
	}
	View tree = manager.getViewTree(view.getStartid());
	List links = manager.getLinksSpeed(manager.GetSvgJsons(id, p(request, "linkid")));
%><html><head><title><%=h(view.getLable())%></title></head><body>
<% if ("export".equals(method)) { %><p>导出:<br><textarea rows="10" cols="80"><%=h(message)%></textarea></p><% } else if (message != null) { %><p>结果: <%=h(message)%></p><% } %>
<p>视图 <%=h(view.getViewId())%>: <%=h(view.getLable())%> (<%=h(view.getMemo())%>) 所有者 <%=h(view.getAuthor())%> 模式 <%=h(view.getModel())%></p>
<h3>子对象</h3>
<% for (int i = 0; view.getChild() != null && i < view.getChild().length; i++) { %><p><%=h(view.getChild()[i])%></p><% } %>
<h3>视图树</h3>
<ul><% if (tree != null) tree(tree, out); %></ul>
<h3>连线</h3>
<% for (int i = 0; i < links.size(); i++) { %><p><%=h(links.get(i))%></p><% } %>
<form method="post" action="view.jsp"><input type="hidden" name="method" value="updateViewLabel"><input type="hidden" name="id" value="<%=h(id)%>">
标签 <input name="lable" value="<%=h(view.getLable())%>"> <input type="submit" value="改名"></form>
<form method="post" action="view.jsp"><input type="hidden" name="method" value="saveView"><input type="hidden" name="id" value="<%=h(id)%>">
子对象 <input name="obj"> JSON <input name="json"> <input type="submit" value="保存"></form>
<form method="post" action="view.jsp"><input type="hidden" name="method" value="delAllByStartid"><input type="hidden" name="id" value="<%=h(id)%>">
<input type="hidden" name="startid" value="<%=h(view.getStartid())%>">删除(及其下级)视图ID <input name="del"> (空则删除整棵树) <input type="submit" value="删除"></form>
<p><a href="view.jsp?method=export&id=<%=h(id)%>">导出</a> <a href="view.jsp?method=export&sub=1&id=<%=h(id)%>">连同子视图导出</a></p>
</body></html>
