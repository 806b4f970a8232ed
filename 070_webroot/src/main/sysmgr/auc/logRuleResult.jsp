<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<head><title>日志规则</title></head>
<body>
<p class="message"><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></p>
<a href="<%= request.getContextPath() %>/auc/logRule.jsp">日志规则</a>
</body>
</html>
