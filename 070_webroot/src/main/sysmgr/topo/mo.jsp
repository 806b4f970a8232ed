<%@ page pageEncoding="UTF-8" %><%@ include file="topo.jspf" %><%
	String moId = p(request, "moId");
	try {
		if ("createLink".equals(method)) {
			message = toPoManager.createLink(p(request, "tpid"), moId);
		} else if ("removeLink".equals(method)) {
			message = toPoManager.removeLink(moId);
		} else if ("drawLink".equals(method)) {
			message = toPoManager.drawLink(moId, p(request, "toMoId"), p(request, "lineType"), "");
		} else if ("removeLine".equals(method)) {
			message = toPoManager.removeLink(moId, p(request, "toMoId"), p(request, "lineType"));
		}
	} catch (Exception e) {
		message = String.valueOf(e.getMessage());
	}
	ToPo[] topos = toPoManager.getToPoByMoId(moId, userId);
	String[] perfs = toPoManager.getMoPerformance(p(request, "perf"));
%><html><head><title>对象的拓扑</title></head><body>
<% if (message != null) { %><p>结果: <%=message.length() == 0 ? "成功" : message%></p><% } %>
<p>对象 <%=moId%> 关联的拓扑: <%=toPoManager.getLinkByMoId(moId)%>; 本对象或上级关联的拓扑: <%=toPoManager.getLinkByMoId2(moId)%></p>
<p>包含对象的拓扑: <% for (int i = 0; topos != null && i < topos.length; i++) { %><a href="topoView.jsp?id=<%=topos[i].getID()%>"><%=topos[i].getLable()%></a> <% } %></p>
<p>与对象 <%=p(request, "list")%> 的连线: <%=toPoManager.getToPoOneMoLineToString(p(request, "list"), moId)%></p>
<p>性能: <% for (int i = 0; perfs != null && i < perfs.length; i++) { %><%=perfs[i]%> <% } %></p>
<form action="mo.jsp"><input type="hidden" name="moId" value="<%=moId%>">拓扑中的对象(,分隔) <input name="list" value="<%=p(request, "list")%>">
性能(前缀+对象ID!性能名+后缀, ,分隔) <input name="perf" value="<%=p(request, "perf")%>"> <input type="submit" value="查询"></form>
<form method="post" action="mo.jsp"><input type="hidden" name="moId" value="<%=moId%>"><input type="hidden" name="method" value="createLink">
拓扑ID <input name="tpid"> <input type="submit" value="关联拓扑"></form>
<form method="post" action="mo.jsp"><input type="hidden" name="moId" value="<%=moId%>"><input type="hidden" name="method" value="removeLink">
<input type="submit" value="解除关联"></form>
<form method="post" action="mo.jsp"><input type="hidden" name="moId" value="<%=moId%>">
目标对象 <input name="toMoId"> 线型 <select name="lineType"><option>classic</option><option>normal</option><option>dash</option></select>
<input type="radio" name="method" value="drawLink" checked>连线 <input type="radio" name="method" value="removeLine">删除连线 <input type="submit" value="确定"></form>
</body></html>
