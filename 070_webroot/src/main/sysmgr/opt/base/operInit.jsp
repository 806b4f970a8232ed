<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.context.Context,com.ralsarex.toptea.sysmgr.cm.MethodMetadata,com.ralsarex.toptea.sysmgr.opt.base.opr.*" %><%
	// 对选中的对象执行类型的操作（typeId, actionId），结果按 flowId 取回
	OperCommand oper = (OperCommand) Context.getContext().getAttribute("operCommand");
	String typeId = request.getParameter("typeId");
	String actionId = request.getParameter("actionId");
	String flowId = request.getParameter("flowId");
	String[] moIds = request.getParameterValues("moIds");
	MethodMetadata.Parameter[] params = oper.getParameters(typeId, actionId);
	if (flowId != null && moIds != null) {
		StringBuffer lines = new StringBuffer();
		for (int i = 0; params != null && i < params.length; i++)
			lines.append(params[i].getName()).append('=').append(request.getParameter(params[i].getName())).append('\n');
		oper.exec(moIds, actionId, flowId, lines.toString());
	}
	State[] states = flowId == null ? null : oper.getListener(flowId);
%><html><head><title><%= request.getParameter("caption") %></title></head><body>
<form method="post" action="operInit.jsp">
<input type="hidden" name="typeId" value="<%= typeId %>"/><input type="hidden" name="actionId" value="<%= actionId %>"/>
<input type="hidden" name="flowId" value="<%= flowId == null ? String.valueOf(System.currentTimeMillis()) : flowId %>"/>
对象 <input name="moIds"/><br/>
<% for (int i = 0; params != null && i < params.length; i++) { %>
<%= params[i].getCaption() %> <input name="<%= params[i].getName() %>" type="<%= params[i].getMode() == MethodMetadata.PARAMETER_PASSWD ? "password" : "text" %>"/><br/>
<% } %>
<input type="submit" value="执行"/>
</form>
<table border="1">
<% for (int i = 0; states != null && i < states.length; i++) { %>
<tr><td><%= states[i].getMoid() %></td><td><%= states[i].getStatus() == 1 ? "完成" : "执行中" %></td><td><%= states[i].getDetail() %></td></tr>
<% } %>
</table>
</body></html>
