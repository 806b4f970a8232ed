<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.KqiConfigInfo" %><%!
	String v(Object o) { return o == null ? "" : String.valueOf(o); }
%><%
	// 添加(pageMode=add)或修改一条KQI上发配置；configId为修改前的KQI_ID，对象与KQI放在moType、kpiId等字段
	KqiConfigInfo c = (KqiConfigInfo) request.getAttribute("perfConfig");
	if (c == null) c = new KqiConfigInfo();
%><html><head><title>KQI上发配置</title></head><body>
<form method="post" action="upload.do?method=saveQmConfig">
<input type="hidden" name="pageMode" value="${pageMode}">
<input type="hidden" name="configId" value="<%=v(c.getKqiID())%>">
KQI_ID <input name="kpiId" value="<%=v(c.getKqiID())%>"><br>
对象 <input name="moType" value="<%=v(c.getMoID())%>"><br>
KQI名称 <input name="kpiName" value="<%=v(c.getKqiNAME())%>"><br>
周期 <input name="cycle" value="<%=v(c.getCycle())%>"><br>
描述 <input name="cmccDesc" value="<%=v(c.getCmccDESC())%>"><br>
CI_ID <input name="ciId" value="<%=v(c.getCiID())%>"><br>
CI名称 <input name="ciName" value="<%=v(c.getCiNAME())%>"><br>
最小值 <input name="minValue" value="<%=v(c.getMinValue())%>"><br>
最大值 <input name="maxValue" value="<%=v(c.getMaxValue())%>"><br>
小数位数 <input name="scale" value="<%=v(c.getScale())%>"><br>
备注 <input name="remark" value="<%=v(c.getRemark())%>"><br>
禁用 <input type="checkbox" name="enabled" value="on"<%=c.getEnabled() != null && c.getEnabled().intValue() == 0 ? " checked" : ""%>><br>
<input type="submit" value="保存">
</form>
</body></html>
