<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.context.Context,com.ralsarex.toptea.auc.User,com.ralsarex.toptea.auc.UserManager" %>
<%
	User user = (User) session.getAttribute(Context.USER);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/signon.jsp");
		return;
	}
	String message = null;
	if ("post".equalsIgnoreCase(request.getMethod())) {
		UserManager um = (UserManager) Context.getContext().getAttribute("userManager");
		message = um.changePassword(user.getId(), request.getParameter("oldPassword"), request.getParameter("newPassword"));
		if (message == null) {
			response.sendRedirect(request.getContextPath() + "/webframe/index.jsp");
			return;
		}
	}
%>
<html>
<head><title>修改密码</title></head>
<body>
<p>密码已过期或长度不足6位，请修改密码。</p>
<% if (message != null) { %>
<p class="message"><%= message %></p>
<% } %>
<form method="post" action="sbspasswod.jsp">
  原密码 <input type="password" name="oldPassword"/>
  新密码 <input type="password" name="newPassword"/>
  <input type="submit" value="修改"/>
</form>
</body>
</html>
