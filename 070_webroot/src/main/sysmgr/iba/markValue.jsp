<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.swp.iba.*" %>
<%
	IBAssessTable ibat = (IBAssessTable) request.getAttribute("ibat");
	IBAssessValue[] ibavs = (IBAssessValue[]) request.getAttribute("ibavs");
%>
<html>
<head><title>考核打分</title></head>
<body>
<p>已有打分: <% for (int i = 0; i < ibavs.length; i++) { %><%= ibavs[i] %> <% } %></p>
<% if (ibat != null) { %>
<form method="post" action="iba.do">
<input type="hidden" name="method" value="updateIBAValue"/><input type="hidden" name="id" value="<%= ibat.getId() %>"/>
<input type="hidden" name="cycle" value="<%= request.getAttribute("cycle") %>"/>
<table border="1">
<tr><th>序号</th><th>考核项目</th><th>最大分值</th><th>分值</th><th>说明</th></tr>
<% for (int i = 0; i < ibat.getIbaes().length; i++) { IBAssessEntry e = ibat.getIbaes()[i]; %>
<tr class="entry"><td><input type="hidden" name="eid" value="<%= e.getId() %>"/><input type="hidden" name="isAdd" value="<%= e.isAdd() %>"/><%= e.getSn() %></td>
<td><%= e.getCaption() %></td><td><%= e.isAdd() ? "+" : "-" %><%= e.getMaxValue() %></td>
<td><input type="text" name="_value" value="0"/></td><td><input type="text" name="_info"/></td></tr>
<% } %>
</table>
<input type="submit" value="保存"/>
</form>
<% } %>
</body>
</html>
