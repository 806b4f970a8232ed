<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html>
<body>
<p>${doWhat}</p>
<form method="post" action="${pageContext.request.contextPath}/code.do?method=updateCode">
category <input name="category"/>
act <input name="act"/>
values <input name="values"/>
captions <input name="captions"/>
parentids <input name="parentids"/>
<input type="submit"/>
</form>
</body>
</html>
