<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*" %><%
	Map texts = new HashMap();
	texts.put("isStarted", "进程已在运行");
	texts.put("start_success", "已发出启动命令");
	texts.put("stop_success", "已发出停止命令");
	texts.put("notStarted", "进程没有运行");
%><html><head><title>进程</title></head><body>
<p class="message"><%= texts.get(request.getParameter("message")) %></p>
</body></html>
