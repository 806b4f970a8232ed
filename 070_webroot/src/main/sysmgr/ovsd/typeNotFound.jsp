<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<html><head><title>OVSD工单</title></head><body>
<p>没有这种工单类型</p>
</body></html>
