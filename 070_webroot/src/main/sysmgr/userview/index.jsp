<%@ page pageEncoding="UTF-8" %><%@ include file="userview.jspf" %><%
	if ("create".equals(method)) {
		message = manager.create(p(request, "lable"), p(request, "memo"), userId, n(request, "parentId"), n(request, "startid"), p(request, "model"));
	} else if ("update".equals(method)) {
		View view = manager.findViewById(ids[0]);
		view.setLable(p(request, "lable"));
		view.setMemo(p(request, "memo"));
		view.setLookers(p(request, "lookers"));
		manager.update(view);
	} else if ("updateViewLabel".equals(method)) {
		manager.updateViewLabel(ids[0], p(request, "lable"));
	} else if ("remove".equals(method)) {
		manager.remove(ids);
	} else if ("delAllByStartid".equals(method)) {
		manager.delAllByStartid(ids, p(request, "startid"));
	} else if ("addViewToMe".equals(method)) {
		Map result = manager.addViewToMe(ids, userId);
		message = "已有" + result.get("0") + " 加入" + result.get("1");
	} else if ("moveOutView".equals(method)) {
		manager.moveOutView(ids[0], userId);
	} else if ("importViewByXml".equals(method)) {
		message = String.valueOf(manager.importViewByXml(p(request, "xml"), userId));
	} else if ("updateFullScreenConfig".equals(method)) {
		manager.updateFullScreenConfig(userId, p(request, "title"), p(request, "userviews"));
	}
	ViewFilter filter = new ViewFilter();
	filter.setLable(p(request, "search"));
	filter.setAuthor(p(request, "author"));
	filter.setMemo(p(request, "searchMemo"));
	filter.setCreateDateStart(p(request, "createDateStart"));
	filter.setCreateDateEnd(p(request, "createDateEnd"));
	int cpage = request.getParameter("page") == null ? 1 : Integer.parseInt(request.getParameter("page"));
	int count = manager.findViewByFilterCount(filter);
	List list = manager.findViewByFilter(filter, cpage, 10);
	List mine = manager.findViewByUserId(userId);
	String[] fullScreen = manager.getFullScreenConfigByUserid(userId);
	java.io.File[] imgs = manager.getUserImgs();
%><html><head><title>视图库</title></head><body>
<% if (message != null) { %><p>结果: <%=h(message)%></p><% } %>
<form method="post" action="index.jsp">标签 <input name="search" value="<%=h(p(request, "search"))%>"> 所有者 <select name="author"><option value=""></option>
<% for (Iterator it = manager.getAuthors().iterator(); it.hasNext();) { String a = (String) it.next(); %><option<%=a.equals(p(request, "author")) ? " selected" : ""%>><%=h(a)%></option><% } %></select>
说明 <input name="searchMemo" value="<%=h(p(request, "searchMemo"))%>"> 创建日期 <input name="createDateStart" value="<%=h(p(request, "createDateStart"))%>">
- <input name="createDateEnd" value="<%=h(p(request, "createDateEnd"))%>"> 页 <input name="page" value="<%=cpage%>"> <input type="submit" value="查询"></form>
<p>共<%=count%>个视图</p>
<table border="1">
<tr><th>ID</th><th>标签</th><th>所有者</th><th>说明</th><th>使用人数</th><th>操作</th></tr>
<% for (int i = 0; i < list.size(); i++) { View v = (View) list.get(i); %>
<tr><td><a href="view.jsp?id=<%=h(v.getViewId())%>"><%=h(v.getViewId())%></a></td><td><%=h(v.getLable())%></td><td><%=h(v.getAuthor())%></td>
<td><%=h(v.getMemo())%></td><td><%=v.getNum()%></td><td><a href="index.jsp?method=addViewToMe&id=<%=h(v.getViewId())%>">加入我的视图</a></td></tr>
<% } %>
</table>
<h3>我的视图</h3>
<% for (int i = 0; i < mine.size(); i++) { View v = (View) mine.get(i); %>
<p><a href="view.jsp?id=<%=h(v.getViewId())%>"><%=h(v.getLable())%></a> <a href="index.jsp?method=moveOutView&id=<%=h(v.getViewId())%>">移出</a>
<a href="index.jsp?method=remove&id=<%=h(v.getViewId())%>">删除</a></p>
<% } %>
<h3>新建视图</h3>
<form method="post" action="index.jsp"><input type="hidden" name="method" value="create">
标签 <input name="lable"> 说明 <input name="memo"> 上级视图 <input name="parentId"> 视图树 <input name="startid"> 模式 <input name="model">
<input type="submit" value="新建"></form>
<h3>修改视图</h3>
<form method="post" action="index.jsp"><input type="hidden" name="method" value="update">
ID <input name="id"> 标签 <input name="lable"> 说明 <input name="memo"> 查看者 <input name="lookers"> <input type="submit" value="修改"></form>
<h3>导入视图</h3>
<form method="post" action="index.jsp"><input type="hidden" name="method" value="importViewByXml">
<textarea name="xml" rows="5" cols="80"></textarea> <input type="submit" value="导入"></form>
<h3>全屏设置</h3>
<form method="post" action="index.jsp"><input type="hidden" name="method" value="updateFullScreenConfig">
标题 <input name="title" value="<%=fullScreen == null ? "" : h(fullScreen[1])%>"> 视图 <input name="userviews" value="<%=fullScreen == null ? "" : h(fullScreen[2])%>">
<input type="submit" value="保存"></form>
<h3>我的图片 (<%=h(manager.getImgpath())%>)</h3>
<% for (int i = 0; imgs != null && i < imgs.length; i++) { %><p><%=h(imgs[i].getName())%></p><% } %>
</body></html>
