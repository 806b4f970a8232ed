<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html><head><title>执行命令</title></head><body>
<p>命令已发出，输出的监听：<span id="listenerId">${listenerId}</span>（HTML输出：${isHtml}）</p>
</body></html>
