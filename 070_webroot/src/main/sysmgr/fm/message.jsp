<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	String result = request.getParameter("result");
	String text = "removed".equals(result) ? "删除成功" : "created".equals(result) ? "创建成功"
			: "modified".equals(result) ? "修改成功" : (String) request.getAttribute("message");
%><html><body>
<p class="<%= result %>"><%= text %></p>
</body></html>
