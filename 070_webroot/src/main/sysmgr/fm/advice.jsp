<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	// 新建或修改一条建议：来源、编码、内容匹配（正则时不带两边的 /）、标题、描述、建议
	String action = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath().substring(4) + ".do";
	String[] names = { "source", "code", "pattern", "title", "description", "advice" };
	// 新建时不带 id：请求的 id 为告警ID，不是建议ID，而带着 id（哪怕是空的）保存的是修改
	String id = "modifyAdvice".equals(request.getParameter("method")) ? request.getParameter("id") : null;
%><html><body>
<form method="post" action="<%= action %>">
<input type="hidden" name="method" value="saveAdvice"><% if (id != null) { %><input type="hidden" name="id" value="<%= id %>"><% } %>
<% for (int i = 0; i < names.length; i++) { Object value = request.getAttribute(names[i]); %>
<%= names[i] %> <input name="<%= names[i] %>" value="<%= value == null ? "" : value %>"><br>
<% } %>
正则 <input type="checkbox" name="regexCheck" value="true"<%= Boolean.TRUE.equals(request.getAttribute("regex")) ? " checked" : "" %>>
<input type="submit" value="保存">
</form>
</body></html>
