<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html><head><title>节点信息</title></head><body>
<table border="1"><tr><th>标识</th><td>${id}</td></tr><tr><th>类型</th><td>${type}</td></tr><tr><th>IP</th><td>${ip}</td></tr></table>
<form method="post" action="json.do"><input type="hidden" name="method" value="getChildNodes"><input type="hidden" name="type" value="${type == 'gateway' ? 'gateway' : 'server'}"><input type="hidden" name="id" value="${id}"><input type="submit" value="下级节点"></form>
</body></html>
