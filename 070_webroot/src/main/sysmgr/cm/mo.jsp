<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,com.ralsarex.toptea.context.Context,com.ralsarex.toptea.sysmgr.cm.*,com.ralsarex.toptea.sysmgr.cm.state.*,com.ralsarex.toptea.sysmgr.cm.action.CmAction" %>
<%@ taglib uri="/WEB-INF/cm.tld" prefix="cm" %><%!
	String h(Object o) {
		return o == null ? "" : org.springframework.web.util.HtmlUtils.htmlEscape(o.toString());
	}

	String u(String s) throws java.io.UnsupportedEncodingException {
		return s == null ? "" : java.net.URLEncoder.encode(s, "UTF-8");
	}
%><%
	ConfigManager cm = (ConfigManager) Context.getContext().getAttribute("configManager");
	MoInfo mo = request.getParameter("id") == null ? null : cm.findMoById(request.getParameter("id"));
	MetadataInfo meta = mo != null ? mo.getType() : request.getParameter("meta") == null ? null : cm.findMetadataByType(new String(request.getParameter("meta").getBytes("ISO8859-1"), "GB2312"));
	String owner = mo != null ? mo.getOwnerId() : request.getParameter("owner");
	List atts = meta == null || meta.getAttributes() == null ? Collections.EMPTY_LIST : meta.getAttributes();
	List conns = mo == null || mo.getConnections() == null ? Collections.EMPTY_LIST : mo.getConnections();
%>
<html>
<head><title>对象</title></head>
<body>
<% if (mo == null) { %>
类型 <cm:metaTreeFresh name="metaName" url="<%= \"mo.jsp?owner=\" + u(owner) %>" namevalue="<%= meta == null ? \"\" : meta.getCaption() %>"/>
<% } %>
<% if (meta != null) { %>
<form method="post" action="cm.do?method=<%= mo == null ? "createMo" : "updateMo" %>">
<input type="hidden" name="metatype" value="<%= h(meta.getType()) %>"><input type="hidden" name="moid" value="<%= mo == null ? "" : h(mo.getId()) %>">
<input type="hidden" name="isChangePassw" value="1">
名称 <input name="caption" value="<%= mo == null ? "" : h(mo.getCaption()) %>"> DN <input name="dn" value="<%= mo == null ? "" : h(mo.getDn()) %>">
上级对象ID <input name="id" value="<%= h(owner) %>"><br>
周期 <input name="period" value="<%= mo == null ? meta.getStorePeriod() : mo.getStorePeriod() %>"> 保存时间 <input name="storeTime" value="<%= mo == null ? 0 : mo.getMaxStoreTime() %>">
状态 <input name="code" value="<%= mo == null ? "1" : h(mo.getState()) %>"> 描述 <input name="description" value="<%= mo == null ? "" : h(mo.getDescription()) %>">
<% if (mo == null) { %>告警责任人 <input name="respId"> 类型 <input name="respType" value="1"><% } %>
<table border="1"><tr><th>属性</th><th>值</th></tr>
<% for (int i = 0; i < atts.size(); i++) { AttributeMetadata a = (AttributeMetadata) atts.get(i); %>
<tr><td><%= h(a.getCaption()) %></td><td><input name="att<%= i %>" value="<%= h(CmAction.formatToPage(String.valueOf(a.getType()), a.getClassInfo(), mo == null ? a.getDefaultValue() : mo.getAttribute(a.getName()))) %>"></td></tr>
<% } %></table>
<input type="hidden" name="connectionnum" value="<%= conns.size() + 1 %>">
<table border="1"><tr><th>关联名</th><th>来自对象</th><th>到对象</th><th>类型</th></tr>
<% for (int i = 0; i <= conns.size(); i++) { ConnectionInfo c = i < conns.size() ? (ConnectionInfo) conns.get(i) : null; %>
<tr><td><input name="connName<%= i %>" value="<%= c == null ? "" : h(c.getName()) %>"></td>
<td><input name="connectionid<%= i %>" value="<%= c == null || c.getFromMoId().equals(mo.getId()) ? "" : h(c.getFromMoId()) %>"></td>
<td><input name="connectionendid<%= i %>" value="<%= c == null || !c.getFromMoId().equals(mo.getId()) ? "" : h(c.getToMoId()) %>"></td>
<td><input name="connectiontype<%= i %>" value="<%= c == null ? 0 : c.getConnectionType() %>"></td></tr>
<% } %></table>
<input type="submit" value="保存">
</form>
<% } %>
<% if (mo != null) {
	String id = h(mo.getId()), uid = u(mo.getId());
	MoStateManager sm = (MoStateManager) Context.getContext().getAttribute("moStateManager"); %>
<p>路径 <%= h(mo.getDotPath()) %> 状态 <%= h(mo.getState()) %> 锁定 <%= h(mo.getLockUser()) %>
<a href="cm.do?method=updateLock&path=<%= h(mo.getDotPath()) %>">锁定</a> <a href="data.do?method=showXml&moId=<%= uid %>&sub=true">XML</a>
<a href="data.do?method=showConnections&moId=<%= uid %>&sub=true">关联XML</a> <a href="mo.jsp?owner=<%= uid %>">新建下级对象</a>
<a href="../topo/dynamic.jsp?moid=<%= uid %>">动态拓扑</a></p>
<form method="post" action="cm.do?method=delMo"><input type="hidden" name="id" value="<%= id %>">强制(f) <input name="force" value="N"> <input type="submit" value="删除"></form>
<form method="post" action="cm.do?method=cloneMo"><input type="hidden" name="tid" value="<%= id %>"><input type="hidden" name="fid" value="<%= h(mo.getOwnerId()) %>">
<input type="hidden" name="metatype" value="<%= h(meta.getType()) %>"><input type="hidden" name="period" value="<%= mo.getStorePeriod() %>">
<input type="hidden" name="code" value="<%= h(mo.getState()) %>"><input type="hidden" name="connectionnum" value="0">
<% for (int i = 0; i < atts.size(); i++) { AttributeMetadata a = (AttributeMetadata) atts.get(i); %><input type="hidden" name="att<%= i %>" value="<%= h(CmAction.formatToPage(String.valueOf(a.getType()), a.getClassInfo(), mo.getAttribute(a.getName()))) %>"><% } %>
名称 <input name="caption"> DN <input name="dn"> <input type="submit" value="克隆"></form>
<h4>状态</h4>
<form method="post" action="cm.do?method=addMoState"><input type="hidden" name="moid" value="<%= id %>"><input type="hidden" name="before" value="<%= h(mo.getState()) %>">
改为 <input name="later"> 含下级 <input type="checkbox" name="includesub" value="true"> 说明 <input name="note">
定时(0 立即,1 定时) <input name="timerCtrol" value="0"> 修改时间 <input name="timeUpdate"> 恢复时间 <input name="timeRenew"> <input type="submit" value="修改状态"></form>
<form method="post" action="cm.do?method=stateLock"><input type="hidden" name="moid" value="<%= id %>"><input type="hidden" name="repeat" value="<%= System.currentTimeMillis() %>">
状态锁(1 锁定,0 解锁) <input name="state_lock" value="1"> 含下级(y) <input name="state_locksub"> <input type="submit" value="状态锁"></form>
<form method="post" action="cm.do?method=offlineMos"><input type="hidden" name="moid" value="<%= id %>">
关联对象数 <input name="connmonum" value="0"> 一同下线(,分隔) <input name="offlinemos"> <input type="submit" value="下线"></form>
<form method="post" action="cm.do?method=hostTrans"><input type="hidden" name="moid" value="<%= id %>">目标主机 <input name="transhostmoid">
关联对象(,分隔) <input name="connmos"> 关联名(,分隔) <input name="connames"> <input type="hidden" name="conns" value="1"> <input type="submit" value="迁移关联"></form>
<table border="1"><tr><th>规则</th><th>原状态</th><th>新状态</th><th>修改时间</th><th>恢复时间</th><th>说明</th><th></th></tr>
<% List logs = cm.selectMoStateLogByMoid(mo.getId());
	for (Iterator it = logs.iterator(); it.hasNext();) { Map l = (Map) it.next(); %>
<tr><td><%= h(l.get("ID")) %></td><td><%= h(l.get("BSTATE")) %></td><td><%= h(l.get("LSTATE")) %></td>
<td colspan="2"><form method="post" action="cm.do?method=updateMoState"><input type="hidden" name="updateMostateNow_" value="y"><input type="hidden" name="Log_ID_" value="<%= h(l.get("ID")) %>">
<input type="hidden" name="before" value="<%= h(l.get("BSTATE")) %>"><input name="timeUpdate" value="<%= h(l.get("BTIME")) %>"><input name="timeRenew" value="<%= h(l.get("LTIME")) %>"><input type="submit" value="修改"></form></td>
<td><%= h(l.get("NOTE")) %></td><td><form method="post" action="cm.do?method=deleteMoState"><input type="hidden" name="Log_ID" value="<%= h(l.get("ID")) %>"><input type="submit" value="删除"></form></td></tr>
<% } %></table>
<h4>状态规则</h4>
<table border="1"><tr><th>规则</th><th>批次</th><th>新状态</th><th>开始</th><th>结束</th><th>说明</th></tr>
<% List rules = sm.getStateRulesByMo(mo.getId());
	for (Iterator it = rules == null ? Collections.EMPTY_LIST.iterator() : rules.iterator(); it.hasNext();) { MoStateRule r = (MoStateRule) it.next(); %>
<tr><td><%= h(r.getId()) %></td><td><%= h(r.getSid()) %></td><td><%= h(r.getToState()) %></td><td><%= h(r.getBeginTime()) %></td><td><%= h(r.getEndTime()) %></td><td><%= h(r.getNote()) %></td></tr>
<% } %></table>
<form method="post" action="moState.do?method=updateMosState"><input type="hidden" name="moIds" value="<%= id %>">
规则(改时填) <input name="ruleId_<%= id %>"> 批次 <input name="sid"> 设置(1 启用) <input name="status" value="1"> 原状态 <input name="fromState_<%= id %>"> 新状态 <input name="toState">
含下级(1) <input name="includeSub_<%= id %>" value="0"><br>开始 <input name="beginTime"> 结束 <input name="endTime"> 工单 <input name="workId">
开始定时 <input name="beginCron"> 结束定时 <input name="endCron"> 类型 <input name="type" value="0"> 说明 <input name="note"> 删除规则(,分隔) <input name="deleteRuleIds">
<input type="submit" value="保存规则"></form>
<form method="post" action="moState.do?method=deleteStateRule">规则 <input name="ruleId"> <input type="submit" value="删除规则"></form>
<form method="post" action="moState.do?method=batchDeleteStateRule">批次 <input name="sid"> <input type="submit" value="删除批次"></form>
<form method="post" action="moState.do?method=saveMoSet"><input type="hidden" name="moIds" value="<%= id %>">集合ID <input name="id"> 名称 <input name="name">
描述 <input name="desc"> 含下级(1) <input name="includeSub_<%= id %>" value="0"> <input type="submit" value="加入对象集合"></form>
<% } %>
<a href="index.jsp">配置管理</a>
</body>
</html>
