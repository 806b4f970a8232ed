<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<% String action = request.getContextPath() + "/opt/kqi/kqi.do"; %>
<html>
<head><title>KQI定义</title></head>
<body>
<p class="message">${showContent}</p>
<form method="post" action="<%= action %>?method=saveKqiDefine">
编号(修改时) <input name="id"/> 名称 <input name="name"/> 类型 <input name="type"/> 性能 <input name="performance"/><br/>
表达式 <input name="expression" size="60"/> 结果条件 <input name="expression2" value="return result;"/><br/>
周期 <input name="period" value="0 0/10 * * * ?"/> 延时 <input name="delay_Time" value="0"/>
<select name="delay_Unit"><option value="0">分钟</option><option value="1">小时</option><option value="2">天</option></select>
数据来源 <input name="dataFrom" value="tf_tt_performance"/> 完整数据 <input type="checkbox" name="full_Data" value="1"/>
不适用的对象 <input name="remark"/>
<input type="submit" value="保存"/>
</form>
<form method="post" action="<%= action %>?method=delKqiDefine">
编号 <input name="id"/> <input type="submit" value="删除"/>
</form>
</body>
</html>
