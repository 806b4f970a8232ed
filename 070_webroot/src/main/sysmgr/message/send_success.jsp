<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<head><title>发送短信</title></head>
<body>
<p class="message">短信已发送</p>
</body>
</html>
