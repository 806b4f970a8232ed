<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html><body>
<h3>告警升级规则</h3>
<% java.util.List rules = (java.util.List) request.getAttribute("rules"); %>
<table border="1">
<tr><th>规则ID</th><th>对象</th><th>来源</th><th>编码</th><th>内容</th><th>原级别</th><th>升为</th><th>优先级</th><th>备注</th></tr>
<% for (int i = 0; rules != null && i < rules.size(); i++) { com.ralsarex.toptea.sysmgr.fm.AlarmGradeDefineInfo r = (com.ralsarex.toptea.sysmgr.fm.AlarmGradeDefineInfo) rules.get(i); %><tr>
<td><%= r.getRuleId() %></td><td><%= r.getCaption() %></td><td><%= r.getSource() %></td><td><%= r.getCode() %></td><td><%= r.getAlarmContent() %></td>
<td><%= r.getOriginalGrades() %></td><td><%= r.getMapGrade() %></td><td><%= r.getPriority() %></td><td><%= r.getRemark() %></td>
</tr><% } %>
</table>
<form method="post" action="alarmDefine.do">
<input type="hidden" name="method" value="createDefineRule">
规则ID(修改时) <input name="id"> 对象 <input name="moId"> 对象名称 <input name="moCaption"> 对象类型 <input name="typeId">
对象状态 <input name="moState" value="0"> 含子对象 <input type="checkbox" name="isIncludeChildren" value="true"><br>
来源 <input name="source"> 编码 <input name="code"> 内容 <input name="alarmContent"> 正则 <input type="checkbox" name="isRegExpr" value="true"><br>
原级别 <% for (int g = 0; g <= 4; g++) { %><input type="checkbox" name="originalGrades" value="<%= g %>"><%= g %> <% } %>
升为 <input name="mapGrade"> 时间段 <input name="timeCycle"> 备注 <input name="remark"><br>
策略(以;分隔，不填则直接升级) <input name="strategys"> 次数 <input name="counts"> 重复 <input name="repeats"> 时限 <input name="deadLines">
目标级别 <input name="targetGrades"><br>
<input type="submit" value="保存">
</form>
<form method="post" action="alarmDefine.do">
规则ID <input name="id"> 优先级变化 <input name="offset" value="1">
<button name="method" value="modifyRulePriority">调整优先级</button> <button name="method" value="deleteDefineRule">删除</button>
</form>
</body></html>
