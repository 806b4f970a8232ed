<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.sysmgr.ccm.CcmAnalyzer" %><%!
	void rows(JspWriter out, String caption, Object list) throws java.io.IOException {
		out.print("<table border=\"1\"><tr><th>" + caption + "</th><th>模板</th><th>时间</th></tr>");
		for (Iterator it = ((List) list).iterator(); it.hasNext();) {
			CcmAnalyzer.AnalyzeInfo ai = (CcmAnalyzer.AnalyzeInfo) it.next();
			out.print("<tr><td>" + ai.getFieldId() + "</td><td>" + ai.getTemplateName() + "</td><td>" + ai.getUpdateTime() + "</td></tr>");
		}
		out.print("</table>");
	}
%><html><head><title>采集分析</title></head><body>
<% if (!"1".equals(request.getAttribute("isHide"))) { %><h3>采集分析</h3><% } %>
<table border="1"><tr><th>模板</th><th>名称</th><th>部署</th><th>分组</th><th>周期</th></tr>
<% for (Iterator it = ((List) request.getAttribute("templatesInfo")).iterator(); it.hasNext();) { String[] m = (String[]) it.next(); %>
<tr><td><%=m[0]%></td><td><%=m[1]%></td><td><%=m[2]%></td><td><%=m[3]%></td><td><%=m[4]%></td></tr>
<% } %></table>
<% if (Boolean.TRUE.equals(request.getAttribute("isExist"))) { %>
<p>${meta.caption} (${meta.type})</p>
<% rows(out, "属性", request.getAttribute("attrList")); rows(out, "性能指标", request.getAttribute("perfList")); rows(out, "事件", request.getAttribute("eventList")); %>
<% } else { %><p>没有采集记录</p><% } %>
</body></html>
