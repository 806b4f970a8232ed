<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ taglib uri="/WEB-INF/cm.tld" prefix="cm" %>
<html>
<head><title>配置管理</title>
<script type="text/javascript">
function showType(type, caption) { location = 'type.jsp?type=' + type; }
</script>
</head>
<body>
<h3>对象类型</h3>
<cm:metaTree onSelected="showType"/>
<p><a href="type.jsp">新建类型</a> <a href="mo.jsp">新建对象</a> <a href="tree.jsp">配置树</a> <a href="tree.jsp?filter=offline">下线对象</a></p>
<h3>导入</h3>
<form method="post" action="data.do?method=inputXml">上级对象ID <input name="ownerId"><br>
<textarea name="xml" rows="8" cols="80"></textarea><br><input type="submit" value="导入对象"></form>
<form method="post" action="data.do?method=inputConnections"><textarea name="xml" rows="4" cols="80"></textarea><br>
<input type="submit" value="导入关联"></form>
<p><a href="rules.jsp">配置树的拖动</a></p>
</body>
</html>
