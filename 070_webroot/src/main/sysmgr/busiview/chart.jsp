<%@ page contentType="text/html; charset=UTF-8" import="java.io.PrintWriter,com.ralsarex.toptea.sysmgr.busiview.util.ChartFactory" %><%
	request.setCharacterEncoding("UTF-8");
	String xml = request.getParameter("xml");
%><html><head><title>图表</title></head><body>
<% if (xml != null) {
	PrintWriter pw = new PrintWriter(out);
	// 仪表、温度计的图名后带 &alarm=告警级别; 出错时是 images/ 下的 error_image.png
	String name = ChartFactory.getChartFromXML(xml, pw, session, request);
	pw.flush(); %>
<p><img src="<%=request.getContextPath()%><%=name.startsWith(org.jfree.chart.servlet.ServletUtilities.getTempFilePrefix()) ? "/servlet/DisplayChart?filename=" : "/images/"%><%=name%>" usemap="#<%=name.split("&")[0]%>"></p>
<% } %>
<form method="post" action="chart.jsp">图表XML<br><textarea name="xml" rows="8" cols="80"><%=xml == null ? "" : xml.replaceAll("&", "&amp;").replaceAll("<", "&lt;")%></textarea>
<input type="submit" value="生成"></form>
</body></html>
