<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.sysmgr.opt.upload.entity.AlarmConfigInfo" %><%!
	String v(Object o) { return o == null ? "" : String.valueOf(o); }
%><%
	// 添加(pageMode=add)或修改一条告警上发配置；configId为修改前的 kpiId|moType|alarmCode
	AlarmConfigInfo c = (AlarmConfigInfo) request.getAttribute("alarmConfig");
	if (c == null) c = new AlarmConfigInfo();
%><html><head><title>告警上发配置</title></head><body>
<form method="post" action="upload.do?method=saveFmConfig">
<input type="hidden" name="pageMode" value="${pageMode}">
<input type="hidden" name="configId" value="<%=v(c.getKpiId())%>|<%=v(c.getMoType())%>|<%=v(c.getAlarmCode())%>">
KPI_ID <input name="kpiId" value="<%=v(c.getKpiId())%>"><br>
对象类型 <input name="moType" value="<%=v(c.getMoType())%>"><br>
KPI名称 <input name="kpiName" value="<%=v(c.getKpiName())%>"><br>
告警代码 <input name="alarmCode" value="<%=v(c.getAlarmCode())%>"><br>
描述 <input name="cmccDesc" value="<%=v(c.getCmccDesc())%>"><br>
告警级别 <input name="eventlevel" value="<%=v(c.getEventlevel())%>"><br>
CI_ID <input name="ciId" value="<%=v(c.getCiId())%>"><br>
CI名称 <input name="ciName" value="<%=v(c.getCiName())%>"><br>
位置 <input name="location" value="<%=v(c.getLocation())%>"><br>
最大上发次数 <input name="maxCount" value="<%=v(c.getMaxCount())%>"><br>
上发规则 <input name="uploadRule" value="<%=v(c.getUploadRule())%>"> (0 不上发，1 全部，2 对象列表以外，3 只对象列表)<br>
对象列表 <input name="moList" value="<%=v(c.getMoList())%>"><br>
备注 <input name="remark" value="<%=v(c.getRemark())%>"><br>
禁用 <input type="checkbox" name="enabled" value="on"<%=c.getEnabled() != null && c.getEnabled().intValue() == 0 ? " checked" : ""%>><br>
<input type="submit" value="保存">
</form>
</body></html>
