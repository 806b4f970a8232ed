<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<head><title>告警短信订阅</title></head>
<body>
<p class="message">订阅规则已保存</p>
<a href="${pageContext.request.contextPath}/subscribe/subscribe.do?method=getUserSubscribes">订阅规则</a>
</body>
</html>
