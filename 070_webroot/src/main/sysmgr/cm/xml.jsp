<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	String kind = request.getParameter("kind");
	if ("export".equals(kind)) {
		response.setContentType("text/xml; charset=GBK");
		out.print(request.getAttribute("xmlString"));
		return;
	}
	Throwable ex = (Throwable) request.getAttribute("exception");
	Object xml = request.getAttribute(ex == null ? "xmlString" : "xml");
%>
<html>
<head><title>XML</title></head>
<body>
<% if (ex != null) { %><p class="message">导入失败: <%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(ex)) %></p><% } %>
<form method="post" action="data.do?method=<%= "connection".equals(kind) ? "inputConnections" : "inputXml" %>">
<% if (!"connection".equals(kind)) { %>上级对象ID <input name="ownerId" value="${ownerId}"><br><% } %>
<textarea name="xml" rows="20" cols="100"><%= org.springframework.web.util.HtmlUtils.htmlEscape(xml == null ? "" : xml.toString()) %></textarea><br>
<input type="submit" value="导入"></form>
<% if ("xml".equals(kind)) { %><a href="data.do?method=exportXml&sub=${sub}">导出</a><% } %>
<a href="index.jsp">配置管理</a>
</body>
</html>
