<%@ include file="jmcc.jspf" %><%
	String msc = p(request, "msc"), area_code = p(request, "area_code"), begin_date = p(request, "begin_date"), end_date = p(request, "end_date");
	List list = db.getJtpfMSCs(msc, area_code, begin_date, end_date, num, unit);
	int count = db.getJtpfMSCCount(msc, area_code, begin_date, end_date);
%><html><head><title>National MSCs</title></head><body>
<form method="post" action="jtpfmsc.jsp">
msc <input name="msc" value="<%=msc%>">
area_code <input name="area_code" value="<%=area_code%>">
begin_date <input name="begin_date" value="<%=begin_date%>">
end_date <input name="end_date" value="<%=end_date%>">
page <input name="num" value="<%=num%>"> size <input name="unit" value="<%=unit%>">
<input type="submit" value="Search">
</form>
<p>count: <%=count%></p>
<table border="1">
<tr><th>msc</th><th>area_code</th><th>begin_date</th><th>end_date</th></tr>
<% for (Iterator it = list.iterator(); it.hasNext();) { JtpfMSC one = (JtpfMSC) it.next(); %>
<tr><td><%=one.getMsc()%></td><td><%=one.getArea_code()%></td><td><%=one.getBegin_date()%></td><td><%=one.getEnd_date()%></td></tr>
<% } %>
</table>
</body></html>
