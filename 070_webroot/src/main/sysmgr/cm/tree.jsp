<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.context.Context,com.ralsarex.toptea.sysmgr.cm.*,com.ralsarex.toptea.sysmgr.web.TreeRenderer,com.ralsarex.toptea.util.BeanUtil" %><%
	// 配置树交给 TreeServlet: 按权限过滤(filter=offline 时只列下线对象)，对象链接到对象页，类型目录链接到目录下的对象；
	// 给出 view(要树结点路径的页面，如 pm/pm.do?method=showMoPerformance)时，除根外每个结点链接到该页面，带上结点的 path
	final String view = request.getParameter("view");
	String renderer = view == null ? "cmRenderer" : "cmRenderer:" + view;
	ConfigManager cm = (ConfigManager) Context.getContext().getAttribute("configManager");
	session.setAttribute("cmTree", cm.getConfigViewModel());
	session.setAttribute("cmFilter", "offline".equals(request.getParameter("filter")) ? new UnEquipTreeFilter() : new ConfigTreeFilter());
	session.setAttribute(renderer, new TreeRenderer() {
		public String getIdentity(Object node) {
			short[] path = ((ConfigTreeNode) node).getNodePath();
			return path.length == 0 ? "-1" : BeanUtil.getDotIdbyId(path);
		}

		public String getLinkURL(Object node) {
			Object o = ((ConfigTreeNode) node).getUserObject();
			if (view != null)
				return ((ConfigTreeNode) node).getNodePath().length == 0 ? null : view + "&path=" + getIdentity(node);
			return o instanceof MoInfo ? "cm/mo.jsp?id=" + java.net.URLEncoder.encode(((MoInfo) o).getId())
					: o instanceof MetadataInfo ? "cm/cm.do?method=showFolderMoList&path=" + getIdentity(node) : null;
		}

		public String getTarget(Object node) {
			return null;
		}

		public String getIconURL(Object node) {
			return null;
		}
	});
	response.sendRedirect(request.getContextPath() + "/TreeServlet?model=cmTree&renderer=" + java.net.URLEncoder.encode(renderer) + "&filter=cmFilter&expand=2");
%>
