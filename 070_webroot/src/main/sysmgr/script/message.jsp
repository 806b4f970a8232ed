<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<head><title>脚本</title></head>
<body>
<p class="message">${message}</p>
<a href="${pageContext.request.contextPath}/script/script.jsp">脚本</a>
</body>
</html>
