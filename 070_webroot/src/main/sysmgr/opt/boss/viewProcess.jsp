<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.*" %><%
	// 040_boss: a logged process, its inputs, outputs and links
	com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Process p = (com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.Process) request.getAttribute("process");
%><html><head><title>处理过程</title></head><body>
<% if (p != null) { %>
<p><%= p.getId() %> <%= p.getDn() %> <%= p.getStartTime() %> <%= p.getDuration() %> <%= p.getTotalInput() %> <%= p.getTotalOutput() %></p>
<table border="1">
<% for (Iterator it = p.getDetails().iterator(); it.hasNext();) { ProcessDetail d = (ProcessDetail) it.next(); %>
<tr><td><%= d.getTag() %></td><td><%= d.getResourceUrl() %></td><td><%= d.getResourceName() %></td><td><%= d.getStartTime() %></td><td><%= d.getDuration() %></td><td><%= d.getCount() %></td></tr>
<% } %>
<% for (Iterator it = p.getLinks().iterator(); it.hasNext();) { ProcessLink l = (ProcessLink) it.next(); %>
<tr><td>link</td><td><%= l.getSourceUrl() %></td><td><%= l.getSourceName() %></td><td><%= l.getTargetUrl() %></td><td><%= l.getTargetName() %></td></tr>
<% } %>
</table>
<% } %>
</body></html>
