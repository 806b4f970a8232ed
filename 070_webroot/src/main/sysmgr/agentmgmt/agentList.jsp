<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*" %><html><head><title>Agent列表</title></head><body>
<table border="1"><tr><th>主机标识</th></tr>
<% for (Iterator it = new TreeSet(((Map) request.getAttribute("agents")).keySet()).iterator(); it.hasNext();) { String id = (String) it.next(); %>
<tr><td><form method="post" action="agent.do"><input type="hidden" name="method" value="viewAgent"><input type="hidden" name="hostId" value="<%=id%>"><input type="submit" value="<%=id%>"></form></td></tr>
<% } %></table>
</body></html>
