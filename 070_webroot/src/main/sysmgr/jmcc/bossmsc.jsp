<%@ include file="jmcc.jspf" %><%
	String msc = p(request, "msc"), msc_name = p(request, "msc_name"), msc_alias = p(request, "msc_alias"), area_code = p(request, "area_code"), msc_description = p(request, "msc_description"), msc_area = p(request, "msc_area");
	List list = db.getBossMSCs(msc, msc_name, msc_alias, area_code, msc_description, msc_area, num, unit);
	int count = db.getBossMSCCount(msc, msc_name, msc_alias, area_code, msc_description, msc_area);
%><html><head><title>Provincial MSCs</title></head><body>
<form method="post" action="bossmsc.jsp">
msc <input name="msc" value="<%=msc%>">
msc_name <input name="msc_name" value="<%=msc_name%>">
msc_alias <input name="msc_alias" value="<%=msc_alias%>">
area_code <input name="area_code" value="<%=area_code%>">
msc_description <input name="msc_description" value="<%=msc_description%>">
msc_area <input name="msc_area" value="<%=msc_area%>">
page <input name="num" value="<%=num%>"> size <input name="unit" value="<%=unit%>">
<input type="submit" value="Search">
</form>
<p>count: <%=count%></p>
<table border="1">
<tr><th>msc</th><th>msc_name</th><th>msc_alias</th><th>area_code</th><th>msc_description</th><th>msc_area</th></tr>
<% for (Iterator it = list.iterator(); it.hasNext();) { BossMSC one = (BossMSC) it.next(); %>
<tr><td><%=one.getMsc()%></td><td><%=one.getMsc_name()%></td><td><%=one.getMsc_alias()%></td><td><%=one.getArea_code()%></td><td><%=one.getMsc_description()%></td><td><%=one.getMsc_area()%></td></tr>
<% } %>
</table>
</body></html>
