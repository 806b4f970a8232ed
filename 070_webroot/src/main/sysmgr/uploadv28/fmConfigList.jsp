<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.net.URLEncoder,java.util.List,com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.AlarmConfigInfo" %><%
	// 告警上发配置：每行的键为 kpiId|moType|alarmCode
	List list = (List) request.getAttribute("fmConfigList");
%><html><head><title>告警上发配置</title></head><body>
<a href="upload.do?method=toAddFmConfig">添加</a>
<table border="1"><tr><th>KPI_ID</th><th>对象类型</th><th>KPI名称</th><th>告警代码</th><th>告警级别</th><th>CI_ID</th><th>位置</th><th>启用</th><th></th></tr>
<% for (int i = 0; list != null && i < list.size(); i++) { AlarmConfigInfo c = (AlarmConfigInfo) list.get(i);
	String id = URLEncoder.encode(c.getKpiId() + "|" + c.getMoType() + "|" + c.getAlarmCode(), "UTF-8"); %><tr>
<td><a href="upload.do?method=toModFmConfig&id=<%=id%>"><%=c.getKpiId()%></a></td><td><%=c.getMoType()%></td><td><%=c.getKpiName()%></td>
<td><%=c.getAlarmCode()%></td><td><%=c.getEventlevel()%></td><td><%=c.getCiId()%></td><td><%=c.getLocation()%></td><td><%=c.getEnabled()%></td>
<td><a href="upload.do?method=delFmConfig&id=<%=id%>">删除</a></td></tr>
<% } %></table>
</body></html>
