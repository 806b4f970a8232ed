<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.net.URLEncoder,java.util.List,com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.KqiConfigInfo" %><%
	// KQI(EMS)上发配置：每行的键为 KQI_ID
	List list = (List) request.getAttribute("qmConfigList");
%><html><head><title>KQI上发配置</title></head><body>
<a href="upload.do?method=toAddQmConfig">添加</a>
<table border="1"><tr><th>KQI_ID</th><th>对象</th><th>KQI名称</th><th>周期</th><th>CI_ID</th><th>最小值</th><th>最大值</th><th>启用</th><th></th></tr>
<% for (int i = 0; list != null && i < list.size(); i++) { KqiConfigInfo c = (KqiConfigInfo) list.get(i);
	String id = URLEncoder.encode(c.getKqiID(), "UTF-8"); %><tr>
<td><a href="upload.do?method=toModQmConfig&id=<%=id%>"><%=c.getKqiID()%></a></td><td><%=c.getMoID()%></td><td><%=c.getKqiNAME()%></td>
<td><%=c.getCycleDesc()%></td><td><%=c.getCiID()%></td><td><%=c.getMinValue()%></td><td><%=c.getMaxValue()%></td><td><%=c.getEnabled()%></td>
<td><a href="upload.do?method=delQmConfig&id=<%=id%>">删除</a></td></tr>
<% } %></table>
</body></html>
