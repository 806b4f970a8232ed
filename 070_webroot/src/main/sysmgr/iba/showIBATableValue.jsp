<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%
	String[][] gather = (String[][]) request.getAttribute("gather");
	String[][] history = (String[][]) request.getAttribute("history");
	String[] cycles = (String[]) request.getAttribute("cycles");
	int[] ibatStatus = (int[]) request.getAttribute("ibatStatus");
	String[] notMarkUsers = (String[]) request.getAttribute("notMarkUsers");
	String id = request.getParameter("id");
	String cycle = (String) request.getAttribute("cycle");
	String q = "iba.do?id=" + id + "&cycle=" + cycle + "&method=";
%>
<html>
<head><title>考核打分</title></head>
<body>
<p>周期 <%= cycle %> 状态 <span class="status"><%= ibatStatus.length > 0 ? String.valueOf(ibatStatus[0]) : "" %></span>
用户状态 <%= request.getAttribute("userStatus") %>
<% for (int i = 0; i < cycles.length; i++) { %><a href="iba.do?method=showIBATableValue&id=<%= id %>&cycle=<%= cycles[i] %>"><%= cycles[i] %></a> <% } %></p>
<table border="1">
<% for (int i = 0; i < gather.length; i++) { %>
<tr class="gather"><% for (int j = 0; j < gather[i].length; j++) { %><td><%= gather[i][j] == null ? "" : gather[i][j] %></td><% } %></tr>
<% } %>
</table>
<p>未打分: <% for (int i = 0; i < notMarkUsers.length; i++) { %><%= notMarkUsers[i] %> <% } %></p>
<p><a href="<%= q %>markValue">打分</a> <a href="<%= q %>adjustIBAT">打分结束</a> <a href="<%= q %>endIBAT">考核结束</a></p>
<form method="post" action="iba.do">
<input type="hidden" name="method" value="updateAffirm"/><input type="hidden" name="id" value="<%= id %>"/>
<input type="hidden" name="cycle" value="<%= cycle %>"/>
<select name="user"><option value="user">考核人确认打分结束</option><option value="ib">集成商确认</option></select>
意见 <input type="text" name="mind"/> <input type="submit" value="确认"/>
</form>
<table border="1">
<% for (int i = 0; i < history.length; i++) { %>
<tr class="history"><td><%= history[i][0] %></td><td><%= history[i][1] %></td><td><%= history[i][2] %></td></tr>
<% } %>
</table>
</body>
</html>
