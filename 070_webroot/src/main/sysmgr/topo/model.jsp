<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.sysmgr.topo.ModelConfig" %><%!
	String h(Object o) {
		return o == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(o.toString());
	}
%><%
	ModelConfig models = new ModelConfig();
	if ("post".equalsIgnoreCase(request.getMethod())) {
		models.save(request.getParameter("id"), request.getParameter("title"), request.getParameter("vml"));
	}
	String id = request.getParameter("id");
	if (id != null && "get".equalsIgnoreCase(request.getMethod())) {
		// 链接按本页的 GBK 发送模型ID, 查询串按 ISO-8859-1 解码
		id = new String(id.getBytes("ISO-8859-1"), "GBK");
	}
	String[] model = id == null ? new String[3] : models.getModelByID(id);
%><html><head><title>拓扑模型</title></head><body>
<ul><% for (Iterator it = models.getModelAll().iterator(); it.hasNext();) { String[] m = (String[]) it.next(); %>
<li><a href="model.jsp?id=<%= java.net.URLEncoder.encode(m[0], "GBK") %>"><%= h(m[1]) %></a></li><% } %></ul>
<form method="post" action="model.jsp">ID <input name="id" value="<%= h(model[0]) %>"> 标题 <input name="title" value="<%= h(model[1]) %>"><br>
<textarea name="vml" rows="10" cols="80"><%= h(model[2]) %></textarea><br><input type="submit" value="保存模型"></form>
<a href="index.jsp">拓扑图</a>
</body></html>
