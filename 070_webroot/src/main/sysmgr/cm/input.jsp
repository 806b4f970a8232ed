<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*" %><%!
	String[][] KINDS = { { "createMeta", "新建类型" }, { "updateMeta", "修改类型" }, { "unchangeMeta", "未变类型" }, { "createMo", "新建对象" },
			{ "updateMo", "修改对象" }, { "removeMo", "删除对象" }, { "unchangeMo", "未变对象" }, { "connections", "关联" } };
%><%
	Map map = (Map) session.getAttribute("inputXmlMap");
%>
<html>
<head><title>导入</title></head>
<body>
<% for (int k = 0; k < KINDS.length; k++) { Object[] items = (Object[]) map.get(KINDS[k][0]);
	if (items != null && items.length > 0) { %>
<h4><%= KINDS[k][1] %></h4><ul><% for (int i = 0; i < items.length; i++) { %><li><%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(items[i])) %></li><% } %></ul>
<% } } %>
<p class="message"><%= map.get("errorMsg") == null ? "" : map.get("errorMsg") %></p>
<form method="post" action="data.do?method=${param.next}"><input type="submit" value="确认导入"></form>
<a href="index.jsp">配置管理</a>
</body>
</html>
