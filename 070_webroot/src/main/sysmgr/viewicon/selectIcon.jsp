<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%
	// The icon library (urls); change or remove the icon of an object type (metadata), object (mo) or top view
	String[] urls = (String[]) request.getAttribute("urls");
	String ctx = request.getContextPath();
	String type = request.getParameter("type") == null ? "" : request.getParameter("type");
	String id = request.getParameter("id") == null ? "" : request.getParameter("id");
%>
<html>
<head><title>图标库</title></head>
<body>
<% if ("true".equals(request.getAttribute("reference"))) { %>
<p class="reference">图标 <%= request.getParameter("selectURL") %> 正在使用，
<a href="<%= ctx %>/viewicon.do?method=deleteIcon&amp;force=true&amp;selectURL=<%= request.getParameter("selectURL") %>">仍然删除</a></p>
<% } %>
<form method="post" action="<%= ctx %>/viewicon.do?method=changeIcon">
type <input name="type" value="<%= type %>"/>
id <input name="id" value="<%= id %>"/>
<ul>
<% for (int i = 0; urls != null && i < urls.length; i++) { %>
<li><input type="radio" name="url" value="<%= urls[i] %>"/><img src="<%= ctx + urls[i] %>"/> <%= urls[i] %>
<a href="<%= ctx %>/viewicon.do?method=deleteIcon&amp;selectURL=<%= urls[i] %>">删除</a></li>
<% } %>
</ul>
<input type="submit" value="设置图标"/>
</form>
<form method="post" action="<%= ctx %>/viewicon.do?method=removeIcon">
type <input name="type" value="<%= type %>"/>
id <input name="id" value="<%= id %>"/>
<input type="submit" value="去掉图标"/>
</form>
<form method="post" action="<%= ctx %>/viewicon.do?method=upload" enctype="multipart/form-data">
图标 <input type="file" name="file"/>
大图标 <input type="file" name="file32"/>
<input type="submit" value="上传"/>
</form>
</body>
</html>
