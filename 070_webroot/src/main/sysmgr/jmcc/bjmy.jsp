<%@ include file="jmcc.jspf" %><%
	String msc = p(request, "msc"), lac = p(request, "lac"), cell_id = p(request, "cell_id"), area_code = p(request, "area_code"), home_cell_id = p(request, "home_cell_id"), cell_type = p(request, "cell_type"), begin_date = p(request, "begin_date"), end_date = p(request, "end_date");
	List list = db.getBjmys(msc, lac, cell_id, area_code, home_cell_id, cell_type, begin_date, end_date, num, unit);
	int count = db.getBjmyCount(msc, lac, cell_id, area_code, home_cell_id, cell_type, begin_date, end_date);
%><html><head><title>Edge roaming cells</title></head><body>
<form method="post" action="bjmy.jsp">
msc <input name="msc" value="<%=msc%>">
lac <input name="lac" value="<%=lac%>">
cell_id <input name="cell_id" value="<%=cell_id%>">
area_code <input name="area_code" value="<%=area_code%>">
home_cell_id <input name="home_cell_id" value="<%=home_cell_id%>">
cell_type <input name="cell_type" value="<%=cell_type%>">
begin_date <input name="begin_date" value="<%=begin_date%>">
end_date <input name="end_date" value="<%=end_date%>">
page <input name="num" value="<%=num%>"> size <input name="unit" value="<%=unit%>">
<input type="submit" value="Search">
</form>
<p>count: <%=count%></p>
<table border="1">
<tr><th>msc</th><th>lac</th><th>cell_id</th><th>area_code</th><th>home_cell_id</th><th>cell_type</th><th>begin_date</th><th>end_date</th></tr>
<% for (Iterator it = list.iterator(); it.hasNext();) { Bjmy one = (Bjmy) it.next(); %>
<tr><td><%=one.getMsc()%></td><td><%=one.getLac()%></td><td><%=one.getCell_id()%></td><td><%=one.getArea_code()%></td><td><%=one.getHome_cell_id()%></td><td><%=one.getCell_type()%></td><td><%=one.getBegin_date()%></td><td><%=one.getEnd_date()%></td></tr>
<% } %>
</table>
</body></html>
