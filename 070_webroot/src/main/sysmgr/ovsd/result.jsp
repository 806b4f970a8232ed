<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	// 第一行为列名，第一列为工单ID
	String[][] data = (String[][]) request.getAttribute("data");
%><html><head><title>OVSD工单</title></head><body>
<table border="1">
<% for (int i = 0; data != null && i < data.length; i++) { %><tr>
<% for (int j = 0; j < data[i].length; j++) { %><%=i == 0 ? "<th>" : "<td>"%><% if (i > 0 && j == 0) { %><a href="search.do?method=showDetail&type=<%=request.getParameter("type")%>&id=<%=data[i][0]%>"><%=data[i][0]%></a><% } else { %><%=data[i][j]%><% } %><%=i == 0 ? "</th>" : "</td>"%><% } %>
</tr><% } %>
</table>
</body></html>
