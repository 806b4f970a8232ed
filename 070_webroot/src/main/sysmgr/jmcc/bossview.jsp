<%@ include file="jmcc.jspf" %><%
	String zw = p(request, "db");
	String partition_id = p(request, "partition_id"), partition_name = p(request, "partition_name"), lacid = p(request, "lacid"), cell_id = p(request, "cell_id"), start_date = p(request, "start_date"), end_date = p(request, "end_date");
	List list;
	int count;
	if ("21".equals(zw)) {
		list = db.getBossViews_DB21(partition_id, partition_name, lacid, cell_id, start_date, end_date, num, unit);
		count = db.getBossViewCount_DB21(partition_id, partition_name, lacid, cell_id, start_date, end_date);
	} else if ("31".equals(zw)) {
		list = db.getBossViews_DB31(partition_id, partition_name, lacid, cell_id, start_date, end_date, num, unit);
		count = db.getBossViewCount_DB31(partition_id, partition_name, lacid, cell_id, start_date, end_date);
	} else if ("41".equals(zw)) {
		list = db.getBossViews_DB41(partition_id, partition_name, lacid, cell_id, start_date, end_date, num, unit);
		count = db.getBossViewCount_DB41(partition_id, partition_name, lacid, cell_id, start_date, end_date);
	} else {
		zw = "11";
		list = db.getBossViews_DB11(partition_id, partition_name, lacid, cell_id, start_date, end_date, num, unit);
		count = db.getBossViewCount_DB11(partition_id, partition_name, lacid, cell_id, start_date, end_date);
	}
%><html><head><title>Partition cells</title></head><body>
<form method="post" action="bossview.jsp">
database <select name="db"><% for (int i = 1; i <= 4; i++) { String one = i + "1"; %><option<%=one.equals(zw) ? " selected" : ""%>><%=one%></option><% } %></select>
partition_id <input name="partition_id" value="<%=partition_id%>">
partition_name <input name="partition_name" value="<%=partition_name%>">
lacid <input name="lacid" value="<%=lacid%>">
cell_id <input name="cell_id" value="<%=cell_id%>">
start_date (yyyy-mm-dd hh24:mi:ss) <input name="start_date" value="<%=start_date%>">
end_date (yyyy-mm-dd hh24:mi:ss) <input name="end_date" value="<%=end_date%>">
page <input name="num" value="<%=num%>"> size <input name="unit" value="<%=unit%>">
<input type="submit" value="Search">
</form>
<p>database <%=zw%> count: <%=count%></p>
<table border="1">
<tr><th>partition_id</th><th>partition_name</th><th>lacid</th><th>cell_id</th><th>start_date</th><th>end_date</th></tr>
<% for (Iterator it = list.iterator(); it.hasNext();) { BossView one = (BossView) it.next(); %>
<tr><td><%=one.getPartition_id()%></td><td><%=one.getPartition_name()%></td><td><%=one.getLacid()%></td><td><%=one.getCell_id()%></td><td><%=one.getStart_date()%></td><td><%=one.getEnd_date()%></td></tr>
<% } %>
</table>
</body></html>
