<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List,com.ralsarex.toptea.sysmgr.fm.AlarmCodeInfo" %><%
	// 一条告警的处理建议
	String action = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath().substring(4) + ".do";
	List advices = (List) request.getAttribute("advices");
%><html><body>
<table border="1">
<tr><th>标题</th><th>描述</th><th>建议</th></tr>
<% for (int i = 0; i < advices.size(); i++) { AlarmCodeInfo a = (AlarmCodeInfo) advices.get(i); %><tr>
<td><a href="<%= action %>?method=modifyAdvice&id=<%= a.getId() %>"><%= a.getTitle() %></a></td><td><%= a.getDescription() %></td><td><%= a.getAdvice() %></td>
</tr><% } %>
</table>
<a href="<%= action %>?method=newAdvice&id=<%= request.getAttribute("id") %>&mainType=<%= request.getAttribute("mainType") %>">新建议</a>
</body></html>
