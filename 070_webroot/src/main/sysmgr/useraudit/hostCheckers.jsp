<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.context.Context,com.ralsarex.toptea.sysmgr.useraudit.*" %><%
	// 主机的审计策略: 本主机的角色按顺序逐行列出, add: 末尾加一空行
	String serverId = request.getAttribute("serverId") != null ? (String) request.getAttribute("serverId") : request.getParameter("serverId");
	UserAuditDeployer audit = (UserAuditDeployer) Context.getContext().getAttribute("userAuditDeployer");
	List roles = new ArrayList();
	for (Iterator it = audit.getRoles(serverId == null ? "" : serverId).iterator(); it.hasNext();) {
		AuditRole r = (AuditRole) it.next();
		if (r.getServerId().equals(serverId)) roles.add(r);
	}
	if (request.getParameter("add") != null) roles.add(new AuditRole());
%><html><head><title>主机登录审计</title></head><body>
<form method="post" action="<%=request.getContextPath()%>/useraudit/audit.do"><input type="hidden" name="method" value="saveHostCheckers">
主机 <input name="serverId" value="<%=serverId == null ? "" : serverId%>">
审计 <select name="status"><option value="true">启用</option><option value="false"<%=serverId != null && audit.getState(serverId) ? "" : " selected"%>>停用</option></select>
<table border="1"><tr><th>服务器网段</th><th>服务名</th><th>客户端主机</th><th>客户端网段</th><th>用户</th><th>允许</th><th>记录</th></tr>
<% for (Iterator it = roles.iterator(); it.hasNext();) { AuditRole r = (AuditRole) it.next(); %>
<tr><td><input name="serverNet" value="<%=r.getServerNet()%>"></td><td><input name="serviceName" value="<%=r.getServiceName()%>"></td>
<td><input name="host" value="<%=r.getHost()%>"></td><td><input name="net" value="<%=r.getNet()%>"></td><td><input name="user" value="<%=r.getUser()%>"></td>
<td><select name="isAllow"><option value="true">是</option><option value="false"<%=r.isAllow() ? "" : " selected"%>>否</option></select></td>
<td><select name="isSave"><option value="true">是</option><option value="false"<%=r.isSave() ? "" : " selected"%>>否</option></select></td></tr>
<% } %></table>
<input type="submit" value="保存"> (留空的项不限) <a href="<%=request.getContextPath()%>/useraudit/hostCheckers.jsp?add=1&serverId=<%=serverId == null ? "" : java.net.URLEncoder.encode(serverId, "UTF-8")%>">加一行</a>
</form>
</body></html>
