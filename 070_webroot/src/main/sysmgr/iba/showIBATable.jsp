<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.swp.iba.IBAssessTable" %>
<%
	IBAssessTable[] ibats = (IBAssessTable[]) request.getAttribute("ibats");
	String[][] cycles = (String[][]) request.getAttribute("ibatsCycles");
	int[][] states = (int[][]) request.getAttribute("ibatStates");
	String[][] values = (String[][]) request.getAttribute("ibavs");
	int[] userStates = (int[]) request.getAttribute("userStates");
%>
<html>
<head><title>合作厂商考核</title></head>
<body>
<p>考核周期 <%= request.getAttribute("cycle") %> <a href="iba.do?method=addIBATable">添加考核表</a></p>
<table border="1">
<tr><th>考核表</th><th>厂商</th><th>项目</th><th>类型</th><th>用户状态</th><th>周期(状态,得分)</th><th></th></tr>
<% for (int i = 0; i < ibats.length; i++) { %>
<tr class="ibat"><td><a href="iba.do?method=showIBATableInfo&tid=<%= ibats[i].getTid() %>"><%= ibats[i].getName() %></a></td>
<td><%= ibats[i].getIBName() %></td><td><%= ibats[i].getProjectName() %></td><td><%= ibats[i].getIbType() %></td>
<td><%= userStates == null ? "" : String.valueOf(userStates[i]) %></td>
<td><% for (int j = 0; j < cycles[i].length; j++) { %><a href="iba.do?method=showIBATableValue&id=<%= ibats[i].getId() %>&cycle=<%= cycles[i][j] %>"><%= cycles[i][j] %></a>(<%= states[i][j] %>,<%= values[i][j] %>) <% } %></td>
<td><a href="iba.do?method=updateIBATableInfo&id=<%= ibats[i].getId() %>">修改</a>
<a href="iba.do?method=startIBAT&id=<%= ibats[i].getId() %>">开始考核</a></td></tr>
<% } %>
</table>
</body>
</html>
