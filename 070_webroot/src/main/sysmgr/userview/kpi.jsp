<%@ page pageEncoding="UTF-8" %><%@ include file="userview.jspf" %><%
	// 指标: 对象ID:指标名; 对象告警: 对象ID或路径
%><html><head><title>视图指标</title></head><body>
<% if (request.getParameter("kpis") != null) { %><p>指标值: <%=h(Arrays.asList(manager.getKpiValues(p(request, "kpis"))))%></p><% } %>
<% if (request.getParameter("kpi") != null) { %><p>指标状态: <%=h(Arrays.asList(manager.getKpiStatus(p(request, "moid"), p(request, "kpi"))))%></p><% } %>
<% if (request.getParameter("item") != null) { %><p>指标及告警: <%=h(Arrays.asList(manager.getkpi(request.getParameterValues("item"), 0)))%></p><% } %>
<% if (request.getParameter("mo") != null) { %><p>对象告警级别: <%=manager.getMograde(p(request, "mo"), 0)%></p><% } %>
<% if (request.getParameter("moids") != null) { %><p>各级告警数: <%=h(manager.getMosGradeNum(p(request, "moids")))%></p><% } %>
<form method="post" action="kpi.jsp">指标值(对象:指标@对象:指标) <input name="kpis"> <input type="submit" value="查询"></form>
<form method="post" action="kpi.jsp">指标状态 对象 <input name="moid"> 指标 <input name="kpi"> <input type="submit" value="查询"></form>
<form method="post" action="kpi.jsp">指标及告警(对象:指标) <input name="item"> <input type="submit" value="查询"></form>
<form action="kpi.jsp">对象告警级别 <input name="mo"> <input type="submit" value="查询"></form>
<form method="post" action="kpi.jsp">各级告警数(路径__名称___路径__名称) <input name="moids"> <input type="submit" value="查询"></form>
</body></html>
