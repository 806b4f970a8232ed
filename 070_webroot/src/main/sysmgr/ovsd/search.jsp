<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%!
	String options(String[] values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; values != null && i < values.length; i++)
			sb.append("<option value=\"").append(values[i]).append("\">").append(values[i]).append("</option>");
		return sb.toString();
	}
%><html><head><title>OVSD工单查询</title></head><body>
<form method="get" action="search.do">
<input type="hidden" name="method" value="getResult"><input type="hidden" name="type" value="<%=request.getParameter("type")%>">
请求者 <select name="asker"><option value="-">全部</option><%=options((String[]) request.getAttribute("ovsdUsers"))%></select>
处理人 <select name="receiver"><option value="-">全部</option><%=options((String[]) request.getAttribute("ovsdUsers"))%></select>
分配组 <select name="group"><option value="-">全部</option><%=options((String[]) request.getAttribute("ovsdGroups"))%></select>
状态 <select name="state"><option value="-">全部</option><option value="$0">未完成</option><option value="$1">未关闭</option><%=options((String[]) request.getAttribute("status"))%></select>
<select name="dateType"><option value="1">登记时间</option><option value="2">修改时间</option></select>
从 <input name="startDay"> 到 <input name="endDay"> (yyyy-MM-dd)
<input type="submit" value="查询">
</form>
</body></html>
