<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*" %>
<html>
<head><title>配置管理</title></head>
<body>
<p class="message">${message}</p>
<% if (request.getAttribute("moId") != null) { %><p>对象 <a href="mo.jsp?id=<%= java.net.URLEncoder.encode((String) request.getAttribute("moId"), "UTF-8") %>">${moId}</a> 路径 ${moPath}</p><% } %>
<% if (request.getAttribute("moid") != null) { %><p>对象 <a href="mo.jsp?id=<%= java.net.URLEncoder.encode((String) request.getAttribute("moid"), "UTF-8") %>">${moid}</a></p><% } %>
<% if (request.getAttribute("commitCount") != null) { %><p>修改 ${commitCount} 个</p><% } %>
<% if (request.getAttribute("id") != null) { %><p>标识 ${id}</p><% } %>
<% Map fail = (Map) request.getAttribute("failMap");
	if (fail != null) { %><p>导入完成，失败 <%= fail.size() %> 个</p><%
		for (Iterator it = fail.entrySet().iterator(); it.hasNext();) { Map.Entry e = (Map.Entry) it.next(); %>
<p><%= e.getKey() %>: <%= e.getValue() %></p><% } } %>
<a href="index.jsp">配置管理</a>
</body>
</html>
