<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.sysmgr.cm.*,com.ralsarex.toptea.sysmgr.cm.action.CmAction" %><%!
	String h(Object o) {
		return o == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(o.toString());
	}
%><%
	List atts = (List) request.getAttribute("moAttribute");
	List mos = (List) request.getAttribute(request.getAttribute("mos") != null ? "mos" : "moInfo");
	if (atts == null) atts = (List) request.getAttribute("metaAttribute");
	if (atts == null) atts = Collections.EMPTY_LIST;
%>
<html>
<head><title>对象</title></head>
<body>
<form method="post" action="cm.do">
<table border="1"><tr><th></th><th>名称</th><th>状态</th>
<% for (int i = 0; i < atts.size(); i++) { %><th><%= h(((AttributeMetadata) atts.get(i)).getCaption()) %></th><% } %></tr>
<% for (Iterator it = mos == null ? Collections.EMPTY_LIST.iterator() : mos.iterator(); it.hasNext();) { MoInfo mo = (MoInfo) it.next(); %>
<tr><td><input type="checkbox" name="moid" value="<%= h(mo.getId()) %>"></td><td><a href="mo.jsp?id=<%= java.net.URLEncoder.encode(mo.getId(), "UTF-8") %>"><%= h(mo.getCaption()) %></a></td><td><%= h(mo.getState()) %></td>
<% for (int i = 0; i < atts.size(); i++) { AttributeMetadata a = (AttributeMetadata) atts.get(i); %>
<td><%= a.isPasswd() ? "******" : h(CmAction.formatToAttInfo(String.valueOf(a.getType()), a.getClassInfo(), mo.getAttribute(a.getName()))) %></td><% } %></tr>
<% } %></table>
原状态 <input name="before"> 改为 <input name="later"> 含下级 <input type="checkbox" name="includesub" value="true"> 说明 <input name="note">
定时恢复(小时) <input name="timerCtrol" value="0">
<button name="method" value="updateMosState">修改状态</button> <button name="method" value="delMos">删除</button>
</form>
<a href="index.jsp">配置管理</a>
</body>
</html>
