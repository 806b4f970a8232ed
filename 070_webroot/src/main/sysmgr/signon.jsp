<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.sysmgr.webroot.RequestFilter" %>
<%
	// The page to go on to after sign-on: the one asked for, else the frame
	String jUrl = (String) session.getAttribute(RequestFilter.ORIGINAL_URL_SESSION_KEY);
	if (jUrl == null) {
		jUrl = request.getContextPath() + "/webframe/index.jsp";
	}
%>
<html>
<head><title>登录</title></head>
<body>
<% if (request.getAttribute("message") != null) { %>
<p class="message"><%= request.getAttribute("message") %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
  <input type="hidden" name="j_url" value="<%= org.springframework.web.util.HtmlUtils.htmlEscape(jUrl) %>"/>
  用户名 <input type="text" name="j_username"/>
  密码 <input type="password" name="j_password"/>
  <input type="submit" value="登录"/>
</form>
</body>
</html>
