<%@ include file="jmcc.jspf" %><%
	String sp_code = p(request, "sp_code"), service_code = p(request, "service_code"), sp_name = p(request, "sp_name"), begin_time = p(request, "begin_time"), end_time = p(request, "end_time");
	List list = db.getJtdxs(sp_code, service_code, sp_name, begin_time, end_time, num, unit);
	int count = db.getJtdxCount(sp_code, service_code, sp_name, begin_time, end_time);
%><html><head><title>SP codes</title></head><body>
<form method="post" action="jtdx.jsp">
sp_code <input name="sp_code" value="<%=sp_code%>">
service_code <input name="service_code" value="<%=service_code%>">
sp_name <input name="sp_name" value="<%=sp_name%>">
begin_time <input name="begin_time" value="<%=begin_time%>">
end_time <input name="end_time" value="<%=end_time%>">
page <input name="num" value="<%=num%>"> size <input name="unit" value="<%=unit%>">
<input type="submit" value="Search">
</form>
<p>count: <%=count%></p>
<table border="1">
<tr><th>sp_code</th><th>service_code</th><th>sp_name</th><th>begin_time</th><th>end_time</th></tr>
<% for (Iterator it = list.iterator(); it.hasNext();) { Jtdx one = (Jtdx) it.next(); %>
<tr><td><%=one.getSp_code()%></td><td><%=one.getService_code()%></td><td><%=one.getSp_name()%></td><td><%=one.getBegin_time()%></td><td><%=one.getEnd_time()%></td></tr>
<% } %>
</table>
</body></html>
