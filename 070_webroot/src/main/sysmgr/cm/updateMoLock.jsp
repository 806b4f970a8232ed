<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.sysmgr.cm.MoInfo" %><%
	Map map = (Map) request.getAttribute("updateMoLockMap");
	Object o = map.get("lockObject");
	MoInfo mo = o instanceof MoInfo ? (MoInfo) o : null;
%>
<html>
<head><title>锁定</title></head>
<body>
<p><%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(o)) %><% if (mo != null) { %> 锁定者 <%= mo.getLockUser() == null ? "" : mo.getLockUser() %> <%= mo.getLockNotes() == null ? "" : mo.getLockNotes() %><% } %></p>
<form method="post" action="cm.do?method=commitLock"><input type="hidden" name="path" value="${param.path}">
<select name="operate"><option value="0">锁定</option><option value="1">开锁</option><option value="2">锁定(含下级)</option><option value="3">开锁(含下级)</option>
<% if (map.get("admin") != null) { %><option value="4">强制锁定(含下级)</option><option value="5">强制开锁(含下级)</option><% } %></select>
说明 <input name="notes"> <input type="submit" value="提交"></form>
<a href="index.jsp">配置管理</a>
</body>
</html>
