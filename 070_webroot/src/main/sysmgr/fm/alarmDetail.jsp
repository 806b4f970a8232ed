<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List,com.ralsarex.toptea.sysmgr.fm.AlarmInfo,com.ralsarex.toptea.sysmgr.fm.AlarmCodeInfo" %><%
	AlarmInfo alarm = (AlarmInfo) request.getAttribute("alarmInfo");
	List advices = (List) request.getAttribute("advices");
%><html><body>
<table border="1">
<tr><th>ID</th><td><%= alarm.getId() %></td></tr>
<tr><th>来源</th><td><%= alarm.getSource() %></td></tr>
<tr><th>编码</th><td><%= alarm.getCode() %></td></tr>
<tr><th>级别</th><td><%= alarm.getCurrentGrade() %></td></tr>
<tr><th>内容</th><td><%= alarm.getContent() %></td></tr>
<tr><th>次数</th><td><%= alarm.getCount() %></td></tr>
</table>
<h3>处理建议</h3>
<% for (int i = 0; i < advices.size(); i++) { AlarmCodeInfo advice = (AlarmCodeInfo) advices.get(i); %>
<p><b><%= advice.getTitle() %></b> <%= advice.getAdvice() %></p>
<% } %>
</body></html>
