<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="com.ralsarex.toptea.sysmgr.actionmgmt.script.BeanDefine" %><%
	BeanDefine[] beans = (BeanDefine[]) request.getAttribute("beans");
%><html><body>
<p class="path"><%= request.getAttribute("path") %></p>
<table>
<% for (int i = 0; i < beans.length; i++) { %>
<tr><td><%= beans[i].getBeanClass().getName() %></td><td><%= beans[i].getDescription() %></td></tr>
<% } %>
</table>
</body></html>
