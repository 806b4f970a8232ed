<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<head><title>修改密码</title></head>
<body>
<p>密码已过期或长度不足6位，请修改密码。</p>
</body>
</html>
