<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.sysmgr.cm.MoInfo,com.ralsarex.toptea.sysmgr.pm.PerformanceInfo" %><%
	String[] heads = (String[]) request.getAttribute("heads");
	MoInfo mo = (MoInfo) request.getAttribute("mo");
	PerformanceInfo perf = (PerformanceInfo) request.getAttribute("perf");
%><html><head><title>进程</title></head><body>
<h3><%= mo == null ? "" : mo.getCaption() %></h3>
<table border="1">
<tr><% for (int i = 0; i < heads.length; i++) { %><th><%= heads[i] %></th><% } %></tr>
<% if (perf != null) { Object[][] values = perf.getValues(); for (int r = 0; r < values.length; r++) { %>
<tr><% for (int c = 0; c < values[r].length; c++) { %><td><%= values[r][c] %></td><% } %></tr>
<% } } %>
</table>
</body></html>
