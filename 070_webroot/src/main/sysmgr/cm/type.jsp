<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.context.Context,com.ralsarex.toptea.sysmgr.cm.*" %>
<%@ taglib uri="/WEB-INF/cm.tld" prefix="cm" %><%!
	String h(Object o) {
		return o == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(o.toString());
	}

	List own(List items) {
		List l = new ArrayList();
		for (Iterator it = items == null ? Collections.EMPTY_LIST.iterator() : items.iterator(); it.hasNext();) {
			Object o = it.next();
			if (!(o instanceof AttributeMetadata && ((AttributeMetadata) o).isExtend() || o instanceof PerformanceMetadata
					&& ((PerformanceMetadata) o).isExtend() || o instanceof StatisticMetadata && ((StatisticMetadata) o).isExtend())) {
				l.add(o);
			}
		}
		l.add(null);
		return l;
	}
%><%
	ConfigManager cm = (ConfigManager) Context.getContext().getAttribute("configManager");
	MetadataInfo m = request.getParameter("type") == null ? null : cm.findMetadataByType(new String(request.getParameter("type").getBytes("ISO8859-1"), "GB2312"));
	com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager vm = (com.ralsarex.toptea.sysmgr.viewicon.ViewiconManager) Context.getContext().getAttribute("viewiconManager");
	MetadataInfo e = m == null ? null : m.getExtend();
	List atts = own(m == null ? null : m.getAttributes()), perfs = own(m == null ? null : m.getPerformances());
	List ops = own(m == null ? null : m.getMethods()), stats = own(m == null ? null : m.getStatisticPerformances());
	List days = new ArrayList(), months = new ArrayList();
	for (int i = 0; i < stats.size(); i++) {
		StatisticMetadata s = (StatisticMetadata) stats.get(i);
		if (s == null || s.getMode() == MetadataInfo.STATISTIC_DAY) days.add(s);
		if (s == null || s.getMode() == MetadataInfo.STATISTIC_MONTH) months.add(s);
	}
%>
<html>
<head><title>对象类型</title></head>
<body>
<form method="post" action="cm.do?method=saveMetadata">
<input type="hidden" name="act" value="<%= m == null ? "create" : "update" %>"><input type="hidden" name="id" value="<%= m == null ? "" : h(m.getType()) %>">
类型 <input name="type" value="<%= m == null ? "" : h(m.getType()) %>"> 名称 <input name="mark" value="<%= m == null ? "" : h(m.getCaption()) %>">
父类型 <cm:metaTreeComboBox name="parentCaption" id="parenttype" namevalue="<%= e == null ? \"\" : e.getCaption() %>" idvalue="<%= e == null ? \"\" : e.getType() %>"/><br>
存储周期 <input name="period" value="<%= m == null ? "" : "" + m.getStorePeriod() %>"> 保存时间 <input name="storeTime" value="<%= m == null ? "" : "" + m.getMaxStoreTime() %>">
描述 <input name="description" value="<%= m == null ? "" : h(m.getDescription()) %>">
<h4>属性</h4><input type="hidden" name="attnum" value="<%= atts.size() %>">
<table border="1"><tr><th>名</th><th>标题</th><th>类型</th><th>隐藏</th><th>缺省值</th><th>密码</th><th>必填</th><th>精度</th></tr>
<% for (int i = 0; i < atts.size(); i++) { AttributeMetadata a = (AttributeMetadata) atts.get(i); %>
<tr><td><input name="attname_<%= i %>" value="<%= a == null ? "" : h(a.getName()) %>"></td><td><input name="attmark_<%= i %>" value="<%= a == null ? "" : h(a.getCaption()) %>"></td>
<td><input name="atttype_<%= i %>" value="<%= a == null ? 0 : a.getType() %>"></td><td><input name="atthide_<%= i %>" value="<%= a != null && a.isHide() ? 1 : 0 %>"></td>
<td><input name="attdefault_<%= i %>" value="<%= a == null ? "" : h(com.ralsarex.toptea.sysmgr.cm.action.CmAction.formatToPage(String.valueOf(a.getType()), a.getClassInfo(), a.getDefaultValue())) %>"></td><td><input name="attpassword_<%= i %>" value="<%= a != null && a.isPasswd() ? 1 : 0 %>"></td>
<td><input name="attnull_<%= i %>" value="<%= a != null && !a.isNullAble() ? 1 : 0 %>"></td><td><input name="classInfo_<%= i %>" value="<%= a == null ? "" : h(a.getClassInfo()) %>"></td></tr>
<% } %></table>
<h4>性能</h4><input type="hidden" name="pernum" value="<%= perfs.size() %>">
<table border="1"><tr><th>主键</th><th>名</th><th>标题</th><th>类型</th><th>存储</th><th>存储方式</th><th>精度</th><th>单位</th><th>统计</th><th>采集方式</th></tr>
<% for (int i = 0; i < perfs.size(); i++) { PerformanceMetadata p = (PerformanceMetadata) perfs.get(i); %>
<tr><td><input type="radio" name="primarykey" value="<%= i %>"<%= p != null && p.getName().equals(m.getPrimaryKey()) ? " checked" : "" %>></td>
<td><input name="pername_<%= i %>" value="<%= p == null ? "" : h(p.getName()) %>"></td><td><input name="permark_<%= i %>" value="<%= p == null ? "" : h(p.getCaption()) %>"></td>
<td><input name="pertype_<%= i %>" value="<%= p == null ? "1" : p.getStoreType() == 1 && p.isLastZero() ? "1_" + p.getDecimalDigits() : "" + p.getStoreType() %>"></td><td><input name="perstore_<%= i %>" value="<%= p != null && p.isStore() ? 1 : 0 %>"></td>
<td><input name="permodel_<%= i %>" value="<%= p == null ? 1 : p.getStoreMode() %>"></td><td><input name="precision_<%= i %>" value="<%= p == null ? 0 : p.getPrecision() %>"></td>
<td><input name="unit_<%= i %>" value="<%= p == null ? "" : h(p.getUnit()) %>"></td><td><input name="statistic_<%= i %>" value="<%= p != null && p.isStatistic() ? 1 : 0 %>"></td>
<td><input name="gatherMode_<%= i %>" value="<%= p == null ? 0 : p.getGatherMode() %>"></td></tr>
<% } %></table>
<% String[] kinds = { "day", "month" }; List[] rows = { days, months };
	for (int k = 0; k < 2; k++) { %>
<h4><%= k == 0 ? "日统计" : "月统计" %></h4><input type="hidden" name="<%= kinds[k] %>num" value="<%= rows[k].size() %>">
<table border="1"><tr><th>名</th><th>标题</th><th>性能</th><th>表达式</th></tr>
<% for (int i = 0; i < rows[k].size(); i++) { StatisticMetadata s = (StatisticMetadata) rows[k].get(i); String n = kinds[k] + "Statistic"; %>
<tr><td><input name="<%= n %>name_<%= i %>" value="<%= s == null ? "" : h(s.getName()) %>"></td><td><input name="<%= n %>caption_<%= i %>" value="<%= s == null ? "" : h(s.getCaption()) %>"></td>
<td><input name="<%= n %>pername_<%= i %>" value="<%= s == null ? "" : h(s.getPerformanceName()) %>"></td><td><input name="<%= n %>expression_<%= i %>" value="<%= s == null ? "" : h(s.getMethod()) %>"></td></tr>
<% } %></table>
<% } %>
<h4>操作</h4><input type="hidden" name="opr_count" value="<%= ops.size() %>">
<table border="1"><tr><th>名</th><th>标题</th><th>并行</th><th>图标</th><th>脚本</th><th>参数</th><th>下级继承</th></tr>
<% for (int i = 1; i <= ops.size(); i++) { MethodMetadata o = (MethodMetadata) ops.get(i - 1); %>
<tr><td><input name="opr_name_<%= i %>" value="<%= o == null ? "" : h(o.getName()) %>"></td><td><input name="opr_caption_<%= i %>" value="<%= o == null ? "" : h(o.getCaption()) %>"></td>
<td><input name="opr_isparallel_<%= i %>" value="<%= o != null && o.isParallel() ? 1 : 0 %>"></td><td><input name="opr_img_url_<%= i %>" value="<%= o == null || vm.findViewicon(5, m.getType() + o.getName()) == null ? "" : h(vm.findViewicon(5, m.getType() + o.getName()).getIconUrl()) %>"></td>
<td><input name="opr_script_<%= i %>" value="<%= o == null ? "" : h(o.getScript()) %>"></td><td><input name="opr_parameters_<%= i %>" value="<%= o == null ? "" : h(o.getParametersStr()) %>"></td>
<td><input name="opr_extends_<%= i %>" value="<%= o != null && o.isExtend() ? 1 : 0 %>"></td></tr>
<% } %></table>
<input type="submit" value="保存">
</form>
<% if (m != null) { %>
<form method="get" action="cm.do"><input type="hidden" name="method" value="delMetadata"><input type="hidden" name="id" value="<%= h(m.getType()) %>"><input type="submit" value="删除类型"></form>
<form method="post" action="cm.do?method=showMoAttribute"><input type="hidden" name="type" value="<%= h(m.getType()) %>"><input type="submit" value="对象"></form>
<p><a href="mo.jsp?meta=<%= h(m.getType()) %>">新建对象</a>
<a href="data.do?method=showXml&type=<%= h(m.getType()) %>">XML</a></p>
<% } %>
<a href="index.jsp">配置管理</a>
</body>
</html>
