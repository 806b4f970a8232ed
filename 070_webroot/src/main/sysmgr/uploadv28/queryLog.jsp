<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html><head><title>上发日志</title></head><body>
<form method="get" action="upload.do">
<input type="hidden" name="method" value="queryLog">
文件类型 <select name="fileType"><option value="">全部</option><option>FAULT</option><option>PERFM_H</option><option>PERFM_D</option><option>PERFM_M</option>
<option>ALLCI</option><option>EVENT</option><option>PRBLM</option><option>CHNGE</option><option>CNFIG</option><option>REPORT</option><option>FOCUS</option></select>
计划时间从 <input name="planTimeBegin"> 到 <input name="planTimeEnd"> (yyyy-MM-dd HH:mm:ss)
页 <input name="fromPage" value="1">
<input type="submit" value="查询文件">
</form>
<form method="get" action="upload.do" accept-charset="UTF-8">
<select name="method"><option value="queryFmLog">告警记录</option><option value="queryPmLog">性能记录</option></select>
CI_ID <input name="ciId"> KPI_ID <input name="kpiId"> KPI名称 <input name="kpiName"> 文件 <input name="fileName">
周期(性能) <input name="cycle">
时间从 <input name="beginTime"> 到 <input name="endTime"> (yyyy-MM-dd HH:mm:ss)
页 <input name="fromPage" value="1">
<input type="submit" value="查询记录">
</form>
</body></html>
