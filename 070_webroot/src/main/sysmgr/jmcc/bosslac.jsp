<%@ include file="jmcc.jspf" %><%
	String lac = p(request, "lac"), area_code = p(request, "area_code"), home_county = p(request, "home_county");
	List list = db.getBossLACs(lac, area_code, home_county, num, unit);
	int count = db.getBossLACCount(lac, area_code, home_county);
%><html><head><title>LACs</title></head><body>
<form method="post" action="bosslac.jsp">
lac <input name="lac" value="<%=lac%>">
area <input name="area_code" value="<%=area_code%>">
county <input name="home_county" value="<%=home_county%>">
page <input name="num" value="<%=num%>"> size <input name="unit" value="<%=unit%>">
<input type="submit" value="Search">
</form>
<p>count: <%=count%></p>
<table border="1">
<tr><th>lac</th><th>area</th><th>county</th></tr>
<% for (Iterator it = list.iterator(); it.hasNext();) { BossLAC one = (BossLAC) it.next(); %>
<tr><td><%=one.getLac()%></td><td><%=one.getArea_code()%></td><td><%=one.getHome_county()%></td></tr>
<% } %>
</table>
</body></html>
