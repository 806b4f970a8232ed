<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<head><title>申请单</title></head>
<body>
<p class="message"><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></p>
</body>
</html>
