<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	// 第一行为列名，第二行为该工单
	String[][] data = (String[][]) request.getAttribute("data");
%><html><head><title>OVSD工单详情</title></head><body>
<table border="1">
<% for (int j = 0; data != null && data.length > 1 && j < data[0].length; j++) { %><tr><th><%=data[0][j]%></th><td><%=data[1][j]%></td></tr>
<% } %>
</table>
</body></html>
