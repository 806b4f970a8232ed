<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.sysmgr.model.*,com.ralsarex.toptea.sysmgr.opt.base.action.SimpleProcAction" %><%
	// 第一列为对象ID，其余各列为值及其说明（命令或时间）
	TableModel model = (TableModel) request.getAttribute("tableModel");
	String action = request.getContextPath() + "/opt/base/simpleProc.do";
%><html><head><title>进程监控</title></head><body>
<form method="post" action="<%= action %>?method=stopProcList">
<table border="1">
<% if (model != null) { String[] names = model.getColumnNames(); %>
<tr><% for (int i = 0; i < names.length; i++) { %><th><%= names[i] %></th><% } %><th></th></tr>
<% for (Iterator it = model.getRows().iterator(); it.hasNext();) { List cells = ((Row) it.next()).getCells(); %>
<tr><td><input type="checkbox" name="moIds" value="<%= cells.get(0) %>"/></td>
<% for (int i = 1; i < cells.size(); i++) { SimpleProcAction.PerfRowValue v = (SimpleProcAction.PerfRowValue) cells.get(i); %>
<td title="<%= v.getTitle() %>"><%= v.getValue() == null ? "" : v.getValue() %></td><% } %>
<td><a href="<%= action %>?method=startProc&moId=<%= cells.get(0) %>">启动</a></td></tr>
<% } } %>
</table>
<input type="submit" value="停止"/>
</form>
<p>${listenerId}</p>
</body></html>
