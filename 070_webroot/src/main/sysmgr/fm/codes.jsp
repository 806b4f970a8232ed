<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.Collection,java.util.Iterator,com.ralsarex.toptea.sysmgr.fm.AlarmCodeInfo" %><%
	// 告警编码及其建议
	String action = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath().substring(4) + ".do";
	Collection codes = (Collection) request.getAttribute("allCodes");
%><html><body>
<table border="1">
<tr><th>来源</th><th>编码</th><th>标题</th><th>匹配</th><th></th></tr>
<% for (Iterator it = codes.iterator(); it.hasNext();) { AlarmCodeInfo c = (AlarmCodeInfo) it.next(); %><tr>
<td><%= c.getSource() %></td><td><%= c.getCode() %></td>
<td><a href="<%= action %>?method=modifyAdvice&id=<%= c.getId() %>"><%= c.getTitle() %></a></td><td><%= c.getPattern() %></td>
<td><a href="<%= action %>?method=newCode&id=<%= c.getId() %>">同编码新建议</a> <a href="<%= action %>?method=removeAdvice&id=<%= c.getId() %>">删除</a></td>
</tr><% } %>
</table>
<a href="<%= action %>?method=newCode">新建议</a>
</body></html>
