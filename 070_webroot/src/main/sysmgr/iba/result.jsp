<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<head><title>合作厂商考核</title></head>
<body>
<% if (request.getAttribute("msg") != null) { %><p class="message"><%= request.getAttribute("msg") %></p>
<% } else if (request.getAttribute("value") != null) { %><p class="message">考核结束, 得分 <%= request.getAttribute("value") %></p>
<% } else { %><p class="message">保存成功</p><% } %>
<a href="iba.do?method=showMyIBATable">考核表</a>
</body>
</html>
