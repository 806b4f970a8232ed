<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html><head><title>节点信息</title></head><body>
<table border="1"><tr><th>标识</th><td>${id}</td></tr><tr><th>类型</th><td>${type}</td></tr><tr><th>IP</th><td>${ip}</td></tr></table>
<a href="json.do?method=getChildNodes&type=${type == 'gateway' ? 'gateway' : 'server'}&id=${id}">下级节点</a>
</body></html>
