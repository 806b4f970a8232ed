<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.*" %><%
	// 040_boss: the latest inputs or outputs logged under an object's dn
	List inputs = (List) request.getAttribute("inputs");
%><html><head><title>处理过程输入输出</title></head><body>
<p>${dn}</p>
<table border="1">
<% if (inputs != null) for (Iterator it = inputs.iterator(); it.hasNext();) { ProcessDetail d = (ProcessDetail) it.next(); %>
<tr><td><%= d.getPid() %></td><td><%= d.getResourceUrl() %></td><td><%= d.getResourceName() %></td><td><%= d.getStartTime() %></td><td><%= d.getDuration() %></td><td><%= d.getCount() %></td></tr>
<% } %>
</table>
</body></html>
