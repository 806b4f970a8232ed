<%@ page pageEncoding="UTF-8" %><%@ include file="topo.jspf" %><%
	try {
		if ("saveToPo".equals(method)) {
			message = toPoManager.saveToPo(p(request, "id"), userId, p(request, "lable"), p(request, "molist"), p(request, "isShare"),
					p(request, "isDefault"), p(request, "vml"), p(request, "xml"), p(request, "othVml"), p(request, "pid"),
					p(request, "moId"), Integer.parseInt(p(request, "bgType")), p(request, "bgUrl"));
		} else if ("removeToPo".equals(method)) {
			message = toPoManager.removeToPo(userId, p(request, "id"));
		} else if ("setDefaultToPo".equals(method)) {
			message = toPoManager.setDefaultToPo(p(request, "id"), userId);
		} else if ("modifyTopo".equals(method)) {
			message = toPoManager.modifyTopo(p(request, "id"), p(request, "isShare"), p(request, "lable"), p(request, "userId"),
					p(request, "newUserId"), request.getParameter("isDefault"));
		} else if ("modifyTopoWorker".equals(method)) {
			message = toPoManager.modifyTopoWorker(p(request, "userId"), p(request, "newUserId")) + "张拓扑已变更";
		} else if ("removeBackGround".equals(method)) {
			message = toPoManager.removeBackGround(p(request, "name"));
		}
	} catch (Exception e) {
		message = String.valueOf(e.getMessage());
	}
	com.ralsarex.toptea.sysmgr.topo.Filter filter = new com.ralsarex.toptea.sysmgr.topo.Filter();
	filter.setLable(p(request, "search"));
	ToPo[] list = toPoManager.getListBySearch(filter, userId);
	ToPo home = toPoManager.getDefaultByUserid(userId);
	String[] bgs = toPoManager.getBackGroundLib();
%><html><head><title>拓扑图</title></head><body>
<% if (message != null) { %><p>结果: <%=message.length() == 0 ? "成功" : message%></p><% } %>
<p>首页拓扑: <% if (home != null) { %><a href="topoView.jsp?id=<%=home.getID()%>"><%=home.getLable()%></a><% } %></p>
<form action="index.jsp">标签 <input name="search" value="<%=p(request, "search")%>"> <input type="submit" value="查询"></form>
<table border="1">
<tr><th>ID</th><th>标签</th><th>创建人</th><th>共享</th><th>背景</th><th>操作</th></tr>
<% for (int i = 0; list != null && i < list.length; i++) { ToPo t = list[i]; %>
<tr><td><a href="topoView.jsp?id=<%=t.getID()%>"><%=t.getID()%></a></td><td><%=t.getLable()%></td><td><%=t.getUserId()%></td>
<td><%=t.getIsShare()%></td><td><%=t.getBackGroundURL()%></td>
<td><a href="index.jsp?method=setDefaultToPo&id=<%=t.getID()%>">设为首页</a> <a href="index.jsp?method=removeToPo&id=<%=t.getID()%>">删除</a>
<form method="post" action="index.jsp"><input type="hidden" name="method" value="modifyTopo"><input type="hidden" name="id" value="<%=t.getID()%>">
<input type="hidden" name="userId" value="<%=t.getUserId()%>">标签 <input name="lable" value="<%=t.getLable()%>">
共享 <input name="isShare" value="<%=t.getIsShare()%>"> 创建人 <input name="newUserId" value="<%=t.getUserId()%>">
首页 <input type="checkbox" name="isDefault" value="1"> <input type="submit" value="修改"></form></td></tr>
<% } %>
</table>
<h3>保存拓扑图</h3>
<form method="post" action="index.jsp"><input type="hidden" name="method" value="saveToPo">
ID <input name="id"> 上级ID <input name="pid"> 标签 <input name="lable"> 对象(,分隔) <input name="molist"> 上级中的对象 <input name="moId">
共享 <input name="isShare" value="0"> 首页 <input name="isDefault" value="0"> 背景类型 <input name="bgType" value="1"> 背景 <input name="bgUrl"><br>
对象XML <textarea name="xml"></textarea> VML <textarea name="othVml"></textarea> <input type="submit" value="保存"></form>
<h3>拓扑属主变更</h3>
<form method="post" action="index.jsp"><input type="hidden" name="method" value="modifyTopoWorker">
原用户 <input name="userId"> 新用户 <input name="newUserId"> <input type="submit" value="变更"></form>
<h3>背景图片</h3>
<% for (int i = 0; bgs != null && i < bgs.length; i++) { if (bgs[i].length() == 0) continue; String name = bgs[i].substring(bgs[i].lastIndexOf('/') + 1); %>
<p><%=bgs[i]%> <a href="index.jsp?method=removeBackGround&name=<%=name%>">删除</a></p>
<% } %>
</body></html>
