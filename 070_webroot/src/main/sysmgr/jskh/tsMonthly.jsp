<%@ page pageEncoding="UTF-8" %><%@ include file="jskh.jspf" %><%@ page import="com.ralsarex.toptea.sysmgr.swp.jskh.ts.TSManager" %><%
	String month = p(request, "month");
	String message = "";
	if ("POST".equals(request.getMethod())) {
		// 月末投诉率: 按所给的受理系数、处理系数重算该月各地区扣分与得分
		((TSManager) Context.getContext().getAttribute("tsManager")).schedulerMonthly(month, p(request, "accoefficient"), p(request, "tccoefficient"));
		message = month + " 月末投诉率已统计";
	}
%><html><head><title>月末投诉率</title></head><body>
<p><%=message%></p>
<form method="post" action="tsMonthly.jsp">月份(yyyyMM) <input name="month" value="<%=month%>">
受理系数 <input name="accoefficient"> 处理系数 <input name="tccoefficient"> <input type="submit" value="统计"></form>
</body></html>
