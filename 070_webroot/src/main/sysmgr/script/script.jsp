<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ page import="java.util.*, com.ralsarex.toptea.context.Context, com.ralsarex.toptea.sysmgr.script.*" %>
<%
	String catagory = request.getParameter("catagory") == null ? "perspective_script" : request.getParameter("catagory");
	List scripts = ((ScriptManager) Context.getContext().getAttribute("scriptManager")).findScript(catagory);
	String action = request.getContextPath() + "/script/script.do";
%>
<html>
<head><title>脚本</title></head>
<body>
<form method="post" action="script.jsp">分类 <input name="catagory" value="<%= catagory %>"/><input type="submit" value="查询"/></form>
<table>
<% for (Iterator it = scripts.iterator(); it.hasNext();) { Script s = (Script) it.next(); %>
<tr><td><%= s.getId() %></td><td><%= org.springframework.web.util.HtmlUtils.htmlEscape(String.valueOf(s.getName())) %></td><td><%= s.getAdditionalInfo() %></td>
<td><a href="<%= action %>?method=executeScript&id=<%= s.getId() %>">执行</a></td>
<td><a href="<%= action %>?method=undefineScript&id=<%= s.getId() %>">删除</a></td></tr>
<% } %>
</table>
<form method="post" action="<%= action %>?method=defineScript">
名称 <input name="name"/> 分类 <input name="catagory" value="<%= catagory %>"/> 附加信息 <input name="addInfo"/><br/>
<textarea name="script"></textarea><input type="submit" value="新建"/>
</form>
<form method="post" action="<%= action %>?method=defineScript">
编号 <input name="id"/> 名称 <input name="name"/> 附加信息 <input name="addInfo"/><input type="hidden" name="catagory" value="<%= catagory %>"/><br/>
<textarea name="script"></textarea><input type="submit" value="修改"/>
</form>
<form method="post" action="<%= action %>?method=executeScript">
编号 <input name="id"/> 管理对象 <input name="moId"/><input type="submit" value="在管理对象上执行"/>
</form>
</body>
</html>
