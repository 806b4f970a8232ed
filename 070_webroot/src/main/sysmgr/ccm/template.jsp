<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.context.Context,com.ralsarex.toptea.sysmgr.agent.*,com.ralsarex.toptea.sysmgr.ccm.*,com.ralsarex.toptea.sysmgr.ccm.Module" %><%!
	String v(Object o) {
		return o == null ? "" : o.toString();
	}
%><%
	AgentManager am = (AgentManager) Context.getContext().getAttribute("agentManager");
	CollectConfigManager ccm = (CollectConfigManager) Context.getContext().getAttribute("collectConfigManager");
	String serviceId = request.getParameter("serviceId");
	Information info = serviceId == null ? null : am.getTemplateInfo(serviceId);
	String action = request.getContextPath() + "/ccm.do";
%><html><head><title>采集配置</title></head><body>
<form action="template.jsp">服务模板 <select name="serviceId">
<% for (Iterator it = am.getAllTemplateInfo().iterator(); it.hasNext();) { Information i = (Information) it.next(); %>
<option value="<%=i.getId()%>"<%=i.getId().equals(serviceId) ? " selected" : ""%>><%=i.getName()%></option>
<% } %></select> <input type="submit" value="编辑"></form>
<form action="<%=action%>"><input type="hidden" name="method" value="analyzeCcmInfo">对象ID <input name="id"> <input type="submit" value="采集分析"></form>
<% if (info != null) {
	Template t = ccm.getTemplate(serviceId);
	Module[] modules = t == null ? new Module[0] : t.getModules();
	// 模板中没有值的参数由每个模块给出
	List names = new ArrayList();
	for (Iterator it = info.getParameters().iterator(); it.hasNext();) {
		Parameter p = (Parameter) it.next();
		if (p.getValue() == null || p.getValue().length() < 1) {
			names.add(p.getName());
		}
	}
%>
<form method="post" action="<%=action%>?method=saveTempTemplate">
<input type="hidden" name="serviceId" value="<%=serviceId%>"><input type="hidden" name="modulenum" value="<%=modules.length%>">
周期 <input name="templatePeriod" value="<%=t == null ? "" : v(t.getPeriod())%>">
<table border="1"><tr><th>类型</th><th>名称</th><th>周期</th>
<% for (int j = 0; j < names.size(); j++) { %><th><%=names.get(j)%></th><% } %>
<th>指标映射(类型.指标=名称)</th><th>对象周期(对象ID;;周期)</th></tr>
<% for (int i = 0; i <= modules.length; i++) { Module m = i < modules.length ? modules[i] : new Module("", null); %>
<tr><td><input type="hidden" name="module" value="<%=i%>"><input name="metaId<%=i%>" value="<%=m.getCollectType()%>"></td>
<td><input name="metaName<%=i%>" value="<%=v(m.getName())%>"></td><td><input name="moduleperiod<%=i%>" value="<%=v(m.getPeriod())%>"></td>
<% for (int j = 0; j < names.size(); j++) { %><td><input name="<%=names.get(j) + "" + i%>" value="<%=v(m.getProperty((String) names.get(j)))%>"></td><% } %>
<td><% for (Iterator it = m.getPerfProp().entrySet().iterator(); it.hasNext();) { Map.Entry e = (Map.Entry) it.next(); %><input name="formula<%=i%>" value="<%=e.getKey()%>=<%=e.getValue()%>"><% } %></td>
<td><% for (Iterator it = m.getPeriodProp().entrySet().iterator(); it.hasNext();) { Map.Entry e = (Map.Entry) it.next(); %><input name="moperiod<%=i%>" value="<%=e.getKey()%>;;<%=e.getValue()%>"><% } %></td></tr>
<% } %></table>
<input type="submit" value="保存"></form>
<form method="post" action="<%=action%>?method=saveTempTemplate"><input type="hidden" name="serviceId" value="<%=serviceId%>"><input type="submit" value="删除"></form>
<% } %></body></html>
