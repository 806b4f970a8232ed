<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List,com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogInfoV28,com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.UploadLogQuery" %><%
	List list = (List) request.getAttribute("logList");
	UploadLogQuery q = (UploadLogQuery) request.getAttribute("condition");
%><html><head><title>上发日志</title></head><body>
<a href="upload.do?method=toQueryLog">查询</a> 第<%=q.getFromPage()%>页
<a href="upload.do?method=queryLog&fileType=<%=q.getFileType() == null ? "" : q.getFileType()%>&fromPage=<%=q.getFromPage() + 1%>">下一页</a>
<table border="1"><tr><th>文件</th><th>类型</th><th>计划时间</th><th>生成时间</th><th>生成</th><th>上传</th><th>回执</th><th></th></tr>
<% for (int i = 0; list != null && i < list.size(); i++) { UploadLogInfoV28 l = (UploadLogInfoV28) list.get(i); %><tr>
<td><a href="upload.do?method=toDetailLog&fileName=<%=l.getFileName()%>"><%=l.getFileName()%></a></td><td><%=l.getFileType()%></td>
<td><%=l.getPlanTime()%></td><td><%=l.getCreateTime()%></td><td><%=l.getCreateStatusDesc()%></td><td><%=l.getUploadStatusDesc()%></td><td><%=l.getReceiptStatusDesc()%></td>
<td><a href="upload.do?method=createFile&fileName=<%=l.getFileName()%>&fileType=<%=l.getFileType()%>">重新生成</a></td></tr>
<% } %></table>
</body></html>
