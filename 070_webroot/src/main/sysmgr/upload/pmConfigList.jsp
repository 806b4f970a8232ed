<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.net.URLEncoder,java.util.List,com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo" %><%
	// 性能上发配置：每行的键为 kpiId|moType
	List list = (List) request.getAttribute("pmConfigList");
%><html><head><title>性能上发配置</title></head><body>
<a href="upload.do?method=toAddPmConfig">添加</a>
<table border="1"><tr><th>KPI_ID</th><th>对象类型</th><th>KPI名称</th><th>周期</th><th>表达式</th><th>CI_ID</th><th>位置</th><th>最小值</th><th>最大值</th><th>启用</th><th></th></tr>
<% for (int i = 0; list != null && i < list.size(); i++) { PerfConfigInfo c = (PerfConfigInfo) list.get(i);
	String id = URLEncoder.encode(c.getKpiId() + "|" + c.getMoType(), "UTF-8"); %><tr>
<td><a href="upload.do?method=toModPmConfig&id=<%=id%>"><%=c.getKpiId()%></a></td><td><%=c.getMoType()%></td><td><%=c.getKpiName()%></td>
<td><%=c.getCycleDesc()%></td><td><%=c.getExpr()%></td><td><%=c.getCiId()%></td><td><%=c.getLocation()%></td>
<td><%=c.getMinValue()%></td><td><%=c.getMaxValue()%></td><td><%=c.getEnabled()%></td>
<td><a href="upload.do?method=delPmConfig&id=<%=id%>">删除</a></td></tr>
<% } %></table>
</body></html>
