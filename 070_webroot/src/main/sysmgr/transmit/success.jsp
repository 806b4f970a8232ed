<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<head><title>告警前转</title></head>
<body>
<p class="message">前转规则已保存 ${returnValue}</p>
<a href="${pageContext.request.contextPath}/transmit/transmit.do?method=getTransmitterRules">前转规则</a>
</body>
</html>
