<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html><head><title>上发日志</title></head><body>
<form method="get" action="upload.do">
<input type="hidden" name="method" value="queryLog">
文件类型 <select name="fileType"><option value="">全部</option><option>FAULT</option><option>PERFM_D</option><option>PERFM_M</option>
<option>ALLCI</option><option>EVENT</option><option>PRBLM</option><option>CHNGE</option><option>CNFIG</option><option>REPORT</option><option>FOCUS</option></select>
计划时间从 <input name="planTimeBegin"> 到 <input name="planTimeEnd"> (yyyy-MM-dd HH:mm:ss)
页 <input name="fromPage" value="1">
<input type="submit" value="查询">
</form>
</body></html>
