<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List,com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo" %><%
	List list = (List) request.getAttribute("fmLogList");
%><html><head><title>上发告警记录</title></head><body>
<a href="upload.do?method=toQueryLog">查询</a>
<table border="1"><tr><th>文件</th><th>KPI_ID</th><th>KPI名称</th><th>CI_ID</th><th>CI名称</th><th>位置</th><th>周期开始</th><th>首次</th><th>最后</th><th>级别</th><th>值</th><th>次数</th><th>描述</th></tr>
<% for (int i = 0; list != null && i < list.size(); i++) { UploadAlarmInfo a = (UploadAlarmInfo) list.get(i); %><tr>
<td><%=a.getFileName()%></td><td><%=a.getKpiId()%></td><td><%=a.getKpiName()%></td><td><%=a.getCiId()%></td><td><%=a.getCiName()%></td><td><%=a.getLocation()%></td>
<td><%=a.getBeginTime()%></td><td><%=a.getFirstTime()%></td><td><%=a.getLastTime()%></td><td><%=a.getEventlevel()%></td><td><%=a.getValue()%></td><td><%=a.getCount()%></td><td><%=a.getCmccDesc()%></td></tr>
<% } %></table>
</body></html>
