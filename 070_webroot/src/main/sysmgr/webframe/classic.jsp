<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ include file="window.jspf" %>
<html>
<head><title><%= win == null ? "" : win.getName() %></title></head>
<body>
<% if (win instanceof Classic) { %>
<h1><%= win.getName() %></h1>
<%= window(request.getContextPath(), win) %>
<% } %>
</body>
</html>
