<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="com.ralsarex.toptea.swp.iba.*" %>
<%
	IBAssessTable ibat = (IBAssessTable) request.getAttribute("ibat");
	if (ibat == null) {
		ibat = new IBAssessTable();
		ibat.setEnable(true);
		ibat.setUsers(new IBAssessUser[0]);
		ibat.setIbaes(new IBAssessEntry[0]);
	}
%>
<html>
<head><title>考核表</title></head>
<body>
<form method="post" action="iba.do">
<input type="hidden" name="method" value="updateIBAEntry"/>
<input type="hidden" name="id" value="<%= ibat.getId() == null ? "" : ibat.getId() %>"/>
名称 <input type="text" name="name" value="<%= ibat.getName() == null ? "" : ibat.getName() %>"/><br/>
厂商 <input type="text" name="ibName" value="<%= ibat.getIBName() == null ? "" : ibat.getIBName() %>"/><br/>
项目 <input type="text" name="pjName" value="<%= ibat.getProjectName() == null ? "" : ibat.getProjectName() %>"/><br/>
集成商 <input type="text" name="ibUserId" value="<%= ibat.getIbUserId() == null ? "" : ibat.getIbUserId() %>"/><br/>
类型 <select name="ibType"><option value="jcs">jcs</option><option value="ycs"<%= "ycs".equals(ibat.getIbType()) ? " selected" : "" %>>ycs</option></select><br/>
停用 <input type="checkbox" name="unable"<%= ibat.isEnable() ? "" : " checked" %>/><br/>
<p>考核人(勾选为管理员)</p>
<% for (int i = 0; i < ibat.getUsers().length; i++) { String uid = ibat.getUsers()[i].getUserId(); %>
<input type="text" name="userId" value="<%= uid %>"/> <input type="checkbox" name="manager_<%= uid %>"<%= ibat.getUsers()[i].isManager() ? " checked" : "" %>/><br/>
<% } %>
新考核人 <input type="text" name="userId"/><br/>
<table border="1">
<tr><th>保留</th><th>序号</th><th>考核项目</th><th>考核标准</th><th>分值</th><th>加分项</th></tr>
<% for (int i = 0; i < ibat.getIbaes().length; i++) { IBAssessEntry e = ibat.getIbaes()[i]; %>
<tr><td><input type="hidden" name="grade" value="<%= i %>"/></td><td><input type="text" name="sn" value="<%= e.getSn() %>"/></td>
<td><input type="text" name="caption" value="<%= e.getCaption() %>"/></td><td><input type="text" name="description" value="<%= e.getDescription() %>"/></td>
<td><input type="text" name="maxValue" value="<%= e.getMaxValue() %>"/></td>
<td><select name="isAdd"><option value="false">否</option><option value="true"<%= e.isAdd() ? " selected" : "" %>>是</option></select></td></tr>
<% } %>
<tr><td>新增 <input type="checkbox" name="grade" value="new"/></td><td><input type="text" name="sn"/></td><td><input type="text" name="caption"/></td>
<td><input type="text" name="description"/></td><td><input type="text" name="maxValue"/></td>
<td><select name="isAdd"><option value="false">否</option><option value="true">是</option></select></td></tr>
</table>
<input type="submit" value="保存"/>
</form>
</body>
</html>
