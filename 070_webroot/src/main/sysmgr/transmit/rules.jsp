<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ page import="java.util.*, com.ralsarex.toptea.sysmgr.transmit.OutgoingRule" %>
<%
	List rules = (List) request.getAttribute("rules");
	String action = request.getContextPath() + "/transmit/transmit.do";
%>
<html>
<head><title>告警前转</title></head>
<body>
<table>
<tr><th>编号</th><th>对象</th><th>排除对象</th><th>来源</th><th>代码</th><th>内容</th><th>级别</th><th>前转器</th><th>参数</th><th>优先级</th><th></th></tr>
<% for (int i = 0; rules != null && i < rules.size(); i++) { OutgoingRule r = (OutgoingRule) rules.get(i); %>
<tr><td><%= r.getId() %></td><td><%= r.getIncludeMoPaths() %></td><td><%= r.getExcludeMoPaths() %></td><td><%= r.getSource() %></td>
<td><%= r.getCode() %></td><td><%= r.getContent() %></td><td><%= r.getGrades() %></td><td><%= r.getReceiver() %></td>
<td><%= r.getParameter() %></td><td><%= r.getPriority() %></td>
<td><a href="<%= action %>?method=upgradeTransmitterRule&id=<%= r.getId() %>">升级</a>
<a href="<%= action %>?method=degradeTransmitterRule&id=<%= r.getId() %>">降级</a>
<a href="<%= action %>?method=removeTransmitterRule&id=<%= r.getId() %>">删除</a></td></tr>
<% } %>
</table>
<%-- empty fields are left out: the action takes a given field as a condition --%>
<form method="post" action="<%= action %>?method=addTransmitterRule"
	onsubmit="for (var i = 0; i < this.elements.length; i++) this.elements[i].disabled = this.elements[i].value == '';">
编号(修改时) <input name="ruleId"/> 对象 <input name="moId"/> 排除对象 <input name="excludeMoList"/> 来源 <input name="source"/>
代码 <input name="code"/> 内容 <input name="content"/> 对象状态 <input name="moState" value="1"/><br/>
级别 <% for (int g = 0; g < 5; g++) { %><input type="checkbox" name="grades" value="<%= g %>" checked/><%= g %> <% } %>
时段 <input name="beginHour" value="0"/>-<input name="endHour" value="23"/> 前转器 <input name="receiver"/> 参数 <input name="param"/>
<input type="submit" value="保存"/>
</form>
</body>
</html>
