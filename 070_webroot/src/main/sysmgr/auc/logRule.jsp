<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ page import="java.util.List, com.ralsarex.toptea.context.Context, com.ralsarex.toptea.auc.LogRule, com.ralsarex.toptea.auc.LogRuleManager" %>
<%
	// 防止重复提交：表单带回的rept须与会话中的rept相同
	String rept = String.valueOf(System.currentTimeMillis());
	session.setAttribute("rept", rept);
	List rules = ((LogRuleManager) Context.getContext().getAttribute("logRuleManager")).findAllLogRule();
%>
<html>
<head><title>日志规则</title></head>
<body>
<table border="1">
<tr><th>ID</th><th>日志类型</th><th>操作人</th><th>IP</th><th>操作对象</th><th>操作描述</th><th>结果</th><th>生效时间</th><th>短信接收者</th><th>锁定</th><th>备注</th><th></th></tr>
<% for (int i = 0; i < rules.size(); i++) { LogRule r = (LogRule) rules.get(i); %>
<tr><td><%= r.getId() %></td><td><%= r.getLogType() %></td><td><%= r.getUserId() %></td><td><%= r.getUserIp() %></td>
<td><%= r.getObjectCaption() %></td><td><%= r.getDoWhat() %></td><td><%= r.getResult() %></td><td><%= r.getEffectiveTime() %></td>
<td><%= r.getReceiver() %></td><td><%= r.getIsLock() %></td><td><%= r.getNote() %></td>
<td><form method="post" action="logRule.do"><input type="hidden" name="method" value="deleteLogRule"/>
<input type="hidden" name="index" value="1"/><input type="hidden" name="logRuleId0" value="<%= r.getId() %>"/>
<input type="submit" value="删除"/></form></td></tr>
<% } %>
</table>
<form method="get" action="logRule.do" accept-charset="UTF-8">
<input type="hidden" name="rept" value="<%= rept %>"/>
规则ID(修改时填) <input type="text" name="logRuleId"/><br/>
日志类型 <input type="text" name="logType"/><br/>
操作人 <input type="text" name="userId"/><br/>
IP <input type="text" name="userIp"/><br/>
对象ID <input type="text" name="objectId"/><br/>
操作对象 <input type="text" name="objectCaption"/><br/>
操作描述 <input type="text" name="doWhat"/><br/>
结果 <select name="opResult"><option value="-1">任意</option><option value="0">成功</option><option value="1">失败</option></select><br/>
生效时间 <input type="text" name="effectiveTime"/><br/>
短信接收者 <input type="text" name="receiverId"/><br/>
锁定 <input type="checkbox" name="isLock" value="1"/><br/>
备注 <input type="text" name="note"/><br/>
<button type="submit" name="method" value="addLogRule">添加</button>
<button type="submit" name="method" value="updateLogRule">修改</button>
</form>
</body>
</html>
