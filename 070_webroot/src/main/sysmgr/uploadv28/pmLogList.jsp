<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List,com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadPerfInfo" %><%
	List list = (List) request.getAttribute("pmLogList");
%><html><head><title>上发性能记录</title></head><body>
<a href="upload.do?method=toQueryLog">查询</a>
<table border="1"><tr><th>文件</th><th>KPI_ID</th><th>KPI名称</th><th>对象类型</th><th>对象</th><th>CI_ID</th><th>CI名称</th><th>位置</th><th>周期</th><th>开始</th><th>结束</th><th>值</th><th>描述</th></tr>
<% for (int i = 0; list != null && i < list.size(); i++) { UploadPerfInfo p = (UploadPerfInfo) list.get(i); %><tr>
<td><%=p.getFileName()%></td><td><%=p.getKpiId()%></td><td><%=p.getKpiName()%></td><td><%=p.getMoType()%></td><td><%=p.getMoId()%></td><td><%=p.getCiId()%></td><td><%=p.getCiName()%></td>
<td><%=p.getLocation()%></td><td><%=p.getCycle()%></td><td><%=p.getBeginTime()%></td><td><%=p.getEndTime()%></td><td><%=p.getValue()%></td><td><%=p.getCmccDesc()%></td></tr>
<% } %></table>
</body></html>
