<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ include file="window.jspf" %>
<html>
<head>
<title><%= app.getName() %></title>
<script type="text/javascript">var application = (function(){<%= frame.getUserDeclareScript(app) %>})();</script>
</head>
<body>
<h1><%= app.getName() %></h1>
<%= window(request.getContextPath(), app) %>
</body>
</html>
