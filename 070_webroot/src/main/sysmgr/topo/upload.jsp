<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html><head><title>上传背景图片</title></head><body>
<% if (request.getParameter("error") != null) { %><p class="message">上传失败</p><% } %>
<form method="post" action="topo.do?method=upload" enctype="multipart/form-data">背景图片 <input type="file" name="image">
<input type="submit" value="上传"></form>
<a href="index.jsp">拓扑图</a>
</body></html>
