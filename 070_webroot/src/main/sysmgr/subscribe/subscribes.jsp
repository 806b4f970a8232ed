<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ page import="java.util.*, com.ralsarex.toptea.sysmgr.subscribe.SubscribeEntity" %>
<%
	List subscribes = (List) request.getAttribute("userSubscribes");
	String action = request.getContextPath() + "/subscribe/subscribe.do";
%>
<html>
<head><title>告警短信订阅</title></head>
<body>
<p>${rootCaption}</p>
<table>
<tr><th>编号</th><th>订阅人</th><th>对象</th><th>来源</th><th>代码</th><th>级别</th><th>接收人</th><th>备注</th><th></th></tr>
<% for (int i = 0; subscribes != null && i < subscribes.size(); i++) { SubscribeEntity s = (SubscribeEntity) subscribes.get(i); %>
<tr><td><%= s.getId() %></td><td><%= s.getUserId() %></td><td><%= s.getIncludePaths() %></td><td><%= s.getSource() %></td>
<td><%= s.getCode() %></td><td><%= s.getGrades() %></td><td><%= s.getAllReceivers() %></td><td><%= s.getRemark() %></td>
<td><a href="<%= action %>?method=removeSubscribe&isSend=true&ids=<%= java.net.URLEncoder.encode(s.getId(), "UTF-8") %>">删除</a></td></tr>
<% } %>
</table>
<%-- empty fields are left out: the action takes a given field as a condition --%>
<form method="post" action="<%= action %>?method=addUserSubscribe"
	onsubmit="for (var i = 0; i < this.elements.length; i++) this.elements[i].disabled = this.elements[i].value == '';">
编号(修改时) <input name="subscribeId"/> 对象 <input name="moList"/> 来源 <input name="source"/> 代码 <input name="code"/>
内容 <input name="content"/> 级别 <input name="originalGrades"/> 对象状态 <input name="moState" value="1"/><br/>
时段 <input name="beginHour" value="0"/>-<input name="endHour" value="23"/> 消息 <input name="message" value="<%= "${object}:${content}" %>"/>
提醒间隔(分) <input name="remindPeriod" value="0"/> 提醒次数 <input name="remindTimes" value="0"/> 备注 <input name="remark"/><br/>
策略(直接;次数;时限) <input name="strategyIds" value="0_0;;"/>
直接发送: 接收人 <input name="receivers_0_0"/>
次数: <input name="timeInterval_1_0" value="1"/> 单位(0分 1时 2天) <input name="timeUnit_1_0" value="1"/> 内 <input name="count_1_0" value="3"/> 次 接收人 <input name="receivers_1_0"/>
处理时限: <input name="timeInterval_2_0" value="2"/> 单位 <input name="timeUnit_2_0" value="1"/> 接收人 <input name="receivers_2_0"/><br/>
<input type="checkbox" name="isSend" value="true" checked/>短信通知接收人 <input type="submit" value="保存"/>
</form>
</body>
</html>
