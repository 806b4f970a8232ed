<%@ page pageEncoding="UTF-8" %><%@ include file="jskh.jspf" %><%
	KpiAction kpiAction = (KpiAction) Context.getContext().getAttribute("kpiAction");
	String city = p(request, "city");
	// 指标有下级指标时调整其下级指标, 否则调整指标本身: 每项 "id#满分#名称"
	List kpis = kpiAction.getSubKpis(p(request, "kpi_id"));
%><html><head><title>调整得分</title></head><body>
<p>地市 <%=ScoreManager.getCity_map().get(city)%> 日期 <%=date%></p>
<table border="1">
<tr><th>指标</th><th>满分</th><th>原始得分</th><th>值</th><th>调整</th></tr>
<% for (Iterator it = kpis.iterator(); it.hasNext();) { String[] kpi = ((String) it.next()).split("#");
	List scores = kpiAction.getScores(kpi[0], city, key);
	// "得分#调整原因#原始得分#值#状态#满分"
	String[] s = scores.isEmpty() ? null : ((String) scores.get(0)).split("#", -1); %>
<tr><td><%=kpi[2]%></td><td><%=kpi[1]%></td><% if (s == null) { %><td colspan="3">无得分</td><% } else { %><td><%=s[2]%></td><td><%=s[3]%></td><td><form method="post" action="search.do">
<input type="hidden" name="method" value="modify"><input type="hidden" name="action" value="<%=p(request, "action")%>">
<input type="hidden" name="kpi" value="<%=p(request, "kpi")%>"><input type="hidden" name="city" value="<%=city%>">
<input type="hidden" name="date" value="<%=date%>"><input type="hidden" name="kpi_id" value="<%=kpi[0]%>">
<input type="hidden" name="ori_score" value="<%=s[2]%>">
得分 <input name="value_cut" value="<%=s[0]%>"> 原因 <input name="reason" value="<%=s[1]%>"> 状态 <input name="staFlag" value="<%=s[4]%>">
<input type="submit" value="调整"></form></td><% } %></tr>
<% } %>
</table>
</body></html>
