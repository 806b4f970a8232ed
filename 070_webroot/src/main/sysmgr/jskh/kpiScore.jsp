<%@ page pageEncoding="UTF-8" %><%@ include file="jskh.jspf" %><%
	// 下级指标的选项值为 "id#满分"
	String kpi = p(request, "kpi").split("#")[0];
	List cities = kpi.length() == 0 || key.length() == 0 ? new ArrayList() : scoreManager.getChildKpiScores(kpi, "", key);
%><html><head><title>指标得分</title></head><body>
<form action="kpiScore.jsp">日期 <input name="date" value="<%=date%>">
指标 <input name="kpi" value="<%=kpi%>"> <input type="submit" value="查询"></form>
<form action="kpiScore.jsp"><input type="hidden" name="date" value="<%=date%>">
下级指标 <select name="kpi"><%=new GetKpi().getSubKpis(kpi)%></select> <input type="submit" value="查询"></form>
<table border="1">
<tr><th>排名</th><th>地市</th><th>总分</th><th>指标 得分/满分 值 调整原因</th></tr>
<% for (Iterator it = cities.iterator(); it.hasNext();) { City city = (City) it.next(); %>
<tr><td><%=city.getRank()%></td><td><%=city.getName()%></td><td><%=city.getScore_total()%></td><td>
<% for (Iterator k = city.getKpiList().iterator(); k.hasNext();) { Kpi one = (Kpi) k.next(); Score s = one.getScore(); %>
<a href="adjust.jsp?action=kpiScore&kpi=<%=kpi%>&kpi_id=<%=one.getId()%>&city=<%=city.getId()%>&date=<%=date%>"><%=one.getName()%></a>
<%=s.getAdj_score() == null ? s.getOri_score() : s.getAdj_score()%>/<%=one.getMax_point()%> <%=one.getValue()%> <%=s.getReason() == null ? "" : s.getReason()%>;
<% } %></td></tr>
<% } %>
</table>
</body></html>
