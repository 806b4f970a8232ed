<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*" %><html><head><title>Agent列表</title></head><body>
<table border="1"><tr><th>主机标识</th></tr>
<% for (Iterator it = new TreeSet(((Map) request.getAttribute("agents")).keySet()).iterator(); it.hasNext();) { String id = (String) it.next(); %>
<tr><td><a href="agent.do?method=viewAgent&hostId=<%=java.net.URLEncoder.encode(id, "UTF-8")%>"><%=id%></a></td></tr>
<% } %></table>
</body></html>
