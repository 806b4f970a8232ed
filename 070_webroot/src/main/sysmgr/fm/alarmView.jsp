<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	// 告警视图：新建、修改（alarmViewId）、删除、查看
	Object id = request.getAttribute("alarmView_Id");
	if (id == null) id = request.getParameter("alarmViewId");
	if (id == null) id = "";
%><html><body>
<p><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></p>
<% if (!"".equals(id)) { %><p>视图 <a href="alarm.do?method=showAlarmView&viewId=<%= id %>"><%= id %></a></p><% } %>
<form method="post" action="alarmView.do">
<input type="hidden" name="method" value="<%= "".equals(id) ? "createAlarmView" : "updateAlarmView" %>"><input type="hidden" name="alarmViewId" value="<%= id %>">
名称 <input name="viewName"> 类型 <input name="viewType" value="0"> 状态 <input name="status" value="1"> 描述 <input name="desc"><br>
对象类型 <input name="moType"> 包含路径 <input name="includePath"> 排除路径 <input name="excludePath"><br>
级别 <% for (int g = 0; g <= 4; g++) { %><input type="checkbox" name="alarmGrade" value="<%= g %>" checked><%= g %> <% } %>
类别 <% for (int c = 0; c <= 2; c++) { %><input type="checkbox" name="alarmCategory" value="<%= c %>" checked><%= c %> <% } %><br>
告警类型 <input name="alarmTypeFirst" value="0"> 活动状态 <input name="alarmState" value="0"> 确认状态 <input name="alarmAckStatus" value="-1">
前转状态 <input name="alarmTransStatus" value="0"> 工单状态 <input name="workStatus"><br>
来源 <input name="alarmSource"> 编码 <input name="alarmCode"><br>
发生时间 <input name="alarmOccurTimeBegin"> 至 <input name="alarmOccurTimeEnd"> 最近小时 <input name="alarmOccurHour"> 最近天 <input name="alarmOccurday"><br>
清除时间 <input name="alarmDischargeTimeBegin"> 至 <input name="alarmDischargeTimeEnd"> 最近小时 <input name="alarmDischargeHour"> 最近天 <input name="alarmDischargeDay"> (yyyy-MM-dd HH:mm:ss)<br>
自定义SQL <input name="querySql"> 每页 <input name="alarmPageSize" value="100"><br>
授权人 <input name="receivers"> 组织 <input name="organizations"> 工作组 <input name="workGroups">
<input type="submit" value="保存">
</form>
<% if (!"".equals(id)) { %><form method="post" action="alarmView.do"><input type="hidden" name="method" value="deleteAlarmView">
<input type="hidden" name="alarmViewId" value="<%= id %>"><input type="submit" value="删除"></form><% } %>
</body></html>
