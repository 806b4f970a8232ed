<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.sysmgr.cm.MoInfo,com.ralsarex.toptea.sysmgr.topo.dynamic.*" %><%
	DynamicTopo dt = new DynamicTopo(request.getParameter("moid"));
	// 数据挂接自/业务挂接自在左，挂接至在右
	Vector[] sides = { dt.getDataFrom(), dt.getDependFrom(), dt.getDataTo(), dt.getDependTo() };
%><html><head><title>动态拓扑</title><script>
// 动态拓扑的绘制脚本: 每个对象和连线写出一行
function DrawWorkFlowImage(id, caption, x, y, img, type, inheritType, topo, name, state, path) {
	document.write('<li id="' + id + '">' + caption + ' (' + x + ',' + y + ') ' + img + ' ' + type + ' ' + state + ' ' + path + '</li>');
}
function AutoDrawObjectLine(from, to, type, lable, direction) {
	document.write('<li>' + from + ' - ' + to + ' ' + direction + '</li>');
}
</script></head><body>
<ul><%= dt.getMOHTML() %>
<% for (int k = 0; k < sides.length; k++) {
	for (int i = 0; i < sides[k].size(); i++) { %><%= dt.addMoAndLine((MoInfo) sides[k].get(i), k < 2 ? 50 : 450, 50 + 80 * i, k < 2 ? "left" : "right") %><% }
} %>
<% for (int i = 0; i < dt.getNetLink().size(); i++) { %><%= dt.addMoAndLineByNet((MoInfo) dt.getNetLink().get(i), i) %><% } %></ul>
<% if (dt.judgeMoExist(DynamicTopo.Dynamic_NET)) {
	for (Iterator it = dt.getClassVector(dt.getNetLink()).values().iterator(); it.hasNext();) { MoTypeList l = (MoTypeList) it.next(); %>
<h4><%= l.getTypeName() %></h4>
<% for (int i = 0; i < l.getVector().size(); i++) { %><%= dt.getObjectHTML((MoInfo) l.getVector().get(i)) %><% } } } %>
</body></html>
