<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html><head><title>Agent</title></head><body>
<table border="1">
<tr><th>主机标识</th><td>${param.hostId}</td></tr>
<tr><th>路由</th><td>${route}</td></tr>
<tr><th>状态</th><td>${empty agent ? "经Gateway访问" : agent.agentState}</td></tr>
</table>
</body></html>
