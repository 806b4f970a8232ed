<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadLogInfo" %><%
	UploadLogInfo l = (UploadLogInfo) request.getAttribute("logDetail");
%><html><head><title>上发日志</title></head><body>
<% if (l != null) { %><table border="1">
<tr><th>文件</th><td><%=l.getFileName()%></td></tr><tr><th>类型</th><td><%=l.getFileType()%></td></tr>
<tr><th>计划时间</th><td><%=l.getPlanTime()%></td></tr><tr><th>生成时间</th><td><%=l.getCreateTime()%></td></tr>
<tr><th>生成</th><td><%=l.getCreateStatusDesc()%> <%=l.getCreateMsg()%></td></tr><tr><th>检查时间</th><td><%=l.getCheckTime()%></td></tr>
<tr><th>上传</th><td><%=l.getUploadStatusDesc()%> <%=l.getUploadTime()%></td></tr>
<tr><th>回执</th><td><%=l.getReceiptStatusDesc()%> <%=l.getReceiptTime()%> <%=l.getReceiptMsg()%></td></tr>
<tr><th>重发序号</th><td><%=l.getRepeatSeq()%></td></tr><tr><th>文件大小</th><td><%=l.getFileSize()%></td></tr><tr><th>回执大小</th><td><%=l.getReceiptSize()%></td></tr>
</table>
<a href="upload.do?method=createFile&fileName=<%=l.getFileName()%>&fileType=<%=l.getFileType()%>">重新生成</a><% } %>
</body></html>
