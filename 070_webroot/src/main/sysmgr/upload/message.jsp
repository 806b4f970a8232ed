<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html><head><title>两级网管上发</title></head><body>
<p class="message">${message}</p>
<a href="upload.do?method=queryFmConfig">告警上发配置</a> <a href="upload.do?method=queryPmConfig">性能上发配置</a> <a href="upload.do?method=toQueryLog">上发日志</a>
</body></html>
