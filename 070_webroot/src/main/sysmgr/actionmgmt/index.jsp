<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.Map" %><%
	Map stats = (Map) request.getAttribute("stats");
	String base = request.getContextPath() + "/actionmgmt/action.do?method=";
%><html><body>
<table>
<tr><td>动作模板</td><td class="metadata"><%= stats.get("metadata") %></td></tr>
<tr><td>规则</td><td class="rule"><%= stats.get("rule") %></td></tr>
<tr><td>触发器</td><td class="trigger"><%= stats.get("trigger") %></td></tr>
<tr><td>实例</td><td class="instance"><%= stats.get("instance") %></td></tr>
</table>
<a href="<%= base %>findActionRule">规则</a>
<a href="<%= base %>findActionRole">动作角色</a>
<a href="<%= base %>findActionPrivilege">动作权限</a>
<a href="<%= base %>getBeanConfig">脚本Bean</a>
</body></html>
