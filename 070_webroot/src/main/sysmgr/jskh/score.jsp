<%@ page pageEncoding="UTF-8" %><%@ include file="jskh.jspf" %><%
	List cities = key.length() == 0 ? new ArrayList() : scoreManager.getDailyScore("", key, "");
%><html><head><title>地市考核得分</title></head><body>
<form action="score.jsp">日期(日 yyyyMMdd / 月 yyyyMM) <input name="date" value="<%=date%>"> <input type="submit" value="查询"></form>
<table border="1">
<tr><th>排名</th><th>地市</th><th>总分</th><th>指标得分</th></tr>
<% for (Iterator it = cities.iterator(); it.hasNext();) { City city = (City) it.next(); %>
<tr><td><%=city.getRank()%></td><td><%=city.getName()%></td><td><%=city.getScore_total()%></td><td>
<% for (Iterator k = city.getKpiList().iterator(); k.hasNext();) { Kpi kpi = (Kpi) k.next(); Score s = kpi.getScore(); %>
<a href="kpiScore.jsp?kpi=<%=kpi.getId()%>&date=<%=date%>"><%=kpi.getName()%></a>
<a href="adjust.jsp?action=score&kpi_id=<%=kpi.getId()%>&city=<%=city.getId()%>&date=<%=date%>"><%="".equals(s.getAdj_score()) ? s.getOri_score() : s.getAdj_score()%>/<%=kpi.getMax_point()%></a>;
<% } %></td></tr>
<% } %>
</table>
</body></html>
