<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.sysmgr.fm.AlarmInfo" %><%
	// 告警或预警列表：当前告警（path、grade、page）或告警视图（view）
	String action = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath().substring(4) + ".do";
	AlarmInfo[] alarms = (AlarmInfo[]) request.getAttribute("alarmInfos");
%><html><body>
<p>监听器 <span id="listener"><%= request.getAttribute("listener") %></span></p>
<form method="post" action="<%= action %>">
<input type="hidden" name="method" value="removeAlarms">
<table border="1">
<tr><th></th><th>级别</th><th>对象</th><th>内容</th><th>次数</th><th>工单</th></tr>
<% for (int i = 0; alarms != null && i < alarms.length; i++) { %><tr>
<td><input type="checkbox" name="alarmIds" value="<%= alarms[i].getId() %>"></td><td><%= alarms[i].getCurrentGrade() %></td>
<td><%= alarms[i].getPath() %></td>
<td><a href="<%= action %>?method=getAlarmDetail&id=<%= alarms[i].getId() %>"><%= alarms[i].getContent() %></a></td><td><%= alarms[i].getCount() %></td><td><%= alarms[i].getWorkId() == null ? "" : alarms[i].getWorkId() %></td>
</tr><% } %>
</table>
清除方法 <input name="delMethod"> 已派单的工单号 <input name="workId"> <input type="submit" value="清除">
</form>
<a href="<%= action %>?method=viewActiveAlarms&hideFwdAlarm=false&path=<%= request.getAttribute("path") %>">含已派单告警</a>
</body></html>
