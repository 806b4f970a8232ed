<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.PerfConfigInfo" %><%!
	String v(Object o) { return o == null ? "" : String.valueOf(o); }
%><%
	// 添加(pageMode=add)或修改一条性能上发配置；configId为修改前的 kpiId|moType
	PerfConfigInfo c = (PerfConfigInfo) request.getAttribute("perfConfig");
	if (c == null) c = new PerfConfigInfo();
%><html><head><title>性能上发配置</title></head><body>
<form method="post" action="upload.do?method=savePmConfig">
<input type="hidden" name="pageMode" value="${pageMode}">
<input type="hidden" name="configId" value="<%=v(c.getKpiId())%>|<%=v(c.getMoType())%>">
KPI_ID <input name="kpiId" value="<%=v(c.getKpiId())%>"><br>
对象类型 <input name="moType" value="<%=v(c.getMoType())%>"><br>
KPI名称 <input name="kpiName" value="<%=v(c.getKpiName())%>"><br>
周期 <input name="cycle" value="<%=v(c.getCycle())%>"> (1 日，2 月，3 季度)<br>
描述 <input name="cmccDesc" value="<%=v(c.getCmccDesc())%>"><br>
表达式 <input name="expr" value="<%=v(c.getExpr())%>"><br>
CI_ID <input name="ciId" value="<%=v(c.getCiId())%>"><br>
CI名称 <input name="ciName" value="<%=v(c.getCiName())%>"><br>
位置 <input name="location" value="<%=v(c.getLocation())%>"><br>
最小值 <input name="minValue" value="<%=v(c.getMinValue())%>"><br>
最大值 <input name="maxValue" value="<%=v(c.getMaxValue())%>"><br>
小数位数 <input name="scale" value="<%=v(c.getScale())%>"><br>
上发规则 <input name="uploadRule" value="<%=v(c.getUploadRule())%>"> (0 不上发，1 全部，2 对象列表以外，3 只对象列表)<br>
对象列表 <input name="moList" value="<%=v(c.getMoList())%>"><br>
备注 <input name="remark" value="<%=v(c.getRemark())%>"><br>
禁用 <input type="checkbox" name="enabled" value="on"<%=c.getEnabled() != null && c.getEnabled().intValue() == 0 ? " checked" : ""%>><br>
<input type="submit" value="保存">
</form>
</body></html>
