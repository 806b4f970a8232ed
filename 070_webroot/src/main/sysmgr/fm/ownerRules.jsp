<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List,com.ralsarex.toptea.sysmgr.fm.AlarmOwnerRuleEntity" %><%
	List rules = (List) request.getAttribute("viewAlarmOwnerRules");
%><html><body>
<h3>告警责任人规则（<%= request.getAttribute("rootCaption") %>）</h3>
<form method="post" action="alarmOwnerRule.do">
<input type="hidden" name="method" value="removeRule">
<table border="1">
<tr><th></th><th>对象</th><th>来源</th><th>编码</th><th>内容</th><th>最低级别</th><th>责任人</th><th>备注</th></tr>
<% for (int i = 0; rules != null && i < rules.size(); i++) { AlarmOwnerRuleEntity r = (AlarmOwnerRuleEntity) rules.get(i); %><tr>
<td><input type="checkbox" name="ids" value="<%= r.getId() %>"></td><td><%= r.getMoCaptions() %></td><td><%= r.getSource() %></td>
<td><%= r.getCode() %></td><td><%= r.getContentPattern() %></td><td><%= r.getMiniGrade() %></td><td><%= r.getOwners() %></td><td><%= r.getRemark() %></td>
</tr><% } %>
</table>
删除的规则（;分隔） <input name="ids"> <input type="submit" value="删除">
</form>
<form method="post" action="alarmOwnerRule.do">
<input type="hidden" name="method" value="addRule">
对象路径 <input name="moids"> 对象名称 <input name="mocaption"> 对象状态 <input name="mostatevalue" value="1"><br>
来源 <input name="alarmsourcevalue"> 编码 <input name="alarmcode"> 内容匹配 <input name="alarmpattern"> 最低级别 <input name="mogradevalue" value="0"><br>
告警内容 <input name="alarmcontent"> 内容为正则 <input type="checkbox" name="alarmcontentreg" value="true">
编码ID <input name="codeids"> 监测点 <input name="checkernames"><br>
责任人ID <input name="resposiblepersonids"> 备注 <input name="remark">
<input type="submit" value="新增">
</form>
</body></html>
