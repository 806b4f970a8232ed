<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ page import="com.ralsarex.toptea.context.Context, com.ralsarex.toptea.auc.User" %>
<% User user = (User) Context.getContext().getAttribute(Context.USER); %>
<html>
<head><title>toptea</title></head>
<body>
<p>用户: <%= user == null ? "" : user.getName() %></p>
</body>
</html>
