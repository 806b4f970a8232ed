<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<head><title>登录</title></head>
<body>
<% if (request.getAttribute("message") != null) { %>
<p class="message"><%= request.getAttribute("message") %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
  用户名 <input type="text" name="j_username"/>
  密码 <input type="password" name="j_password"/>
  <input type="submit" value="登录"/>
</form>
</body>
</html>
