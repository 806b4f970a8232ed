<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*" %><%
	// 每个对象（树中的路径）：各性能的值一行或多行，最后一行为各性能的时间
	List heads = (List) request.getAttribute("tableHeader");
	Map table = (Map) request.getAttribute("table");
%><html><head><title>实时性能</title></head><body>
<table border="1">
<% if (heads != null) { %><tr><% for (Iterator it = heads.iterator(); it.hasNext();) { %><th><%= it.next() %></th><% } %></tr><% } %>
<% if (table != null) for (Iterator it = table.entrySet().iterator(); it.hasNext();) { Map.Entry e = (Map.Entry) it.next();
	for (Iterator rows = ((List) e.getValue()).iterator(); rows.hasNext();) { %>
<tr><td><%= e.getKey() %></td><% for (Iterator cells = ((List) rows.next()).iterator(); cells.hasNext();) { %><td><%= cells.next() %></td><% } %></tr>
<% } } %>
</table>
<p>${perfKey}</p>
<p>${listenerId}</p>
</body></html>
