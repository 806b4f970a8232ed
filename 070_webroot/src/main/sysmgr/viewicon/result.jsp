<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%
	String result = request.getParameter("result");
	String text = "success".equals(result) ? "操作成功" : "uploadSuccess".equals(result) ? "上传成功"
			: "uploaderror".equals(result) ? "上传失败" : "notFoundObject".equals(result) ? "对象不存在"
			: "typeNotSupport".equals(result) ? "不支持的类型" : result;
%>
<html>
<body>
<p class="<%= result %>"><%= text %></p>
<a href="<%= request.getContextPath() %>/viewicon.do?method=selectIcon">图标库</a>
</body>
</html>
