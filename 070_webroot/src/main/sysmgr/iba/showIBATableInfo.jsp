<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.swp.iba.*" %>
<% IBAssessTable ibat = (IBAssessTable) request.getAttribute("ibat"); %>
<html>
<head><title>考核表</title></head>
<body>
<% if (ibat != null) { %>
<p><%= ibat.getName() %> 厂商 <%= ibat.getIBName() %> 项目 <%= ibat.getProjectName() %> 类型 <%= ibat.getIbType() %>
集成商 <%= ibat.getIbUserId() %> <%= ibat.isEnable() ? "启用" : "停用" %></p>
<p>考核人: <% for (int i = 0; i < ibat.getUsers().length; i++) { %><%= ibat.getUsers()[i] %> <% } %></p>
<table border="1">
<tr><th>序号</th><th>考核项目</th><th>考核标准</th><th>分值</th><th>加分项</th></tr>
<% for (int i = 0; i < ibat.getIbaes().length; i++) { IBAssessEntry e = ibat.getIbaes()[i]; %>
<tr class="entry"><td><%= e.getSn() %></td><td><%= e.getCaption() %></td><td><%= e.getDescription() %></td><td><%= e.getMaxValue() %></td><td><%= e.isAdd() %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>
