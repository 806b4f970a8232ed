<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<body>
<p>${empty doWhat ? "保存模板失败！" : doWhat}</p>
<a href="${pageContext.request.contextPath}/ccm/template.jsp?serviceId=${param.serviceId}">返回</a>
</body>
</html>
