<%@ page pageEncoding="UTF-8" %><%@ include file="topo.jspf" %><%
	String id = p(request, "id");
	ToPo topo = toPoManager.getToPoById(id, userId);
	if (topo != null) {
		topo = toPoManager.computeToPo(topo);
	}
	Vector mos = toPoManager.getToPoLinkMo(id);
%><html><head><title>拓扑图</title><script>
// 拓扑的绘制脚本: 每个对象、下级拓扑和连线写出一行
function DrawWorkFlowImage(id, lable, x, y, img, metadata, inheritType, topo, state) {
	document.write('<li><a href="mo.jsp?moId=' + id + '">' + lable + '</a> (' + x + ',' + y + ') ' + img + ' ' + state + (topo ? ' <a href="topoView.jsp?id=' + topo + '">拓扑</a>' : '') + '</li>');
}
function DrawLink(id, lable, x, y, img) {
	document.write('<li><a href="topoView.jsp?id=' + id + '">' + lable + '</a> (' + x + ',' + y + ')</li>');
}
function AutoDrawObjectLine(from, to, type, lable) {
	document.write('<li>' + from + ' - ' + to + ' ' + type + ' ' + lable + '</li>');
}
</script></head><body>
<% if (topo == null) { %><p>拓扑图不存在</p><% } else { %>
<p><%=topo.getLable()%> 创建人 <%=topo.getUserId()%> 首页 <%=topo.getIsDefault()%> 背景 <%=topo.getBackGroundURL()%></p>
<ul><%=topo.getObjectList()%><%=topo.getLineList()%></ul>
<p>关联的对象(<%=toPoManager.isLinkByToPoId(id)%>):
<% for (int i = 0; i < mos.size(); i++) { MoInfo mo = (MoInfo) mos.get(i); %><a href="mo.jsp?moId=<%=mo.getId()%>"><%=mo.getCaption()%></a> <% } %></p>
<% } %>
</body></html>
