<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %>
<%@ taglib uri="/WEB-INF/cm.tld" prefix="cm" %>
<html>
<head><title>配置树的拖动</title></head>
<body>
<p><a href="cm.do?method=showDragRule">拖动规则</a> <a href="cm.do?method=showMoveRecord">移动记录</a></p>
<form method="post" action="cm.do?method=addDragRule">父类型 <cm:metaTreeEvent name="ownerCaption" textname="ownerCaption" id="ownerMetaId" hiddenname="ownerMetaId"/>
子类型 <input name="childMetaId"> <input type="submit" value="禁止拖动"></form>
<form method="post" action="cm.do?method=updateDragRule">规则 <input name="id"> 父类型 <input name="ownerMetaId">
子类型 <input name="childMetaId"> <input type="submit" value="启用/停用"></form>
<form method="post" action="cm.do?method=removeDragRule">规则(;分隔) <input name="ids"> <input type="submit" value="删除"></form>
<form method="post" action="cm.do?method=moveNode">节点路径 <input name="node"> 原父节点 <input name="oldParent">
新父节点 <input name="newParent"> 位置 <input name="index" value="0"> <input type="submit" value="移动"></form>
<a href="index.jsp">配置管理</a>
</body>
</html>
