<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List,com.ralsarex.toptea.sysmgr.fm.UniteKeywordsInfo" %><%
	// 告警归并关键字
	String action = ((org.apache.struts.action.ActionMapping) request.getAttribute(org.apache.struts.Globals.MAPPING_KEY)).getPath().substring(4) + ".do";
	List keywords = (List) request.getAttribute("allKeywords");
%><html><body>
<p><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></p>
<p>归并间隔 <%= request.getAttribute("intervalTime") %> 毫秒</p>
<table border="1">
<tr><th>关键字</th><th>对象</th><th>类型</th><th>含子对象</th><th>正则</th></tr>
<% for (int i = 0; keywords != null && i < keywords.size(); i++) { UniteKeywordsInfo k = (UniteKeywordsInfo) keywords.get(i); %><tr>
<td><%= k.getKeyword() %></td><td><%= k.getMoId() %></td><td><%= k.getType() %></td><td><%= k.getForChild() %></td><td><%= k.isRegExpr() %></td>
</tr><% } %>
</table>
<form method="post" action="<%= action %>">
<input type="hidden" name="method" value="saveKeywords">
替换的关键字ID <input name="keywordid"> 关键字 <input name="allkeyword"> 对象 <input name="moid"> 类型 <input name="typeid">
不含子对象 <input type="checkbox" name="isforchild" value="1"> 正则 <input type="checkbox" name="isRegExpr" value="1">
<input type="submit" value="保存">
</form>
</body></html>
