<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html><head><title>全网视图</title></head><body>
<ul>
<li><a href="json.do?method=getAllMonitors">Gateway和Agent</a></li>
<li><a href="json.do?method=getChildNodes&type=server">Gateway列表</a></li>
<li><a href="json.do?method=getAllHosts&type=agent">未安装Agent的主机</a></li>
<li><a href="json.do?method=getAllHosts&type=gateway">未安装Gateway的主机</a></li>
<li><a href="json.do?method=getResourceFiles">资源文件</a></li>
<li>消息服务: <a href="agent.do?method=msgGridData&type=broker">broker</a> <a href="agent.do?method=msgGridData&type=queue">queue</a>
 <a href="agent.do?method=msgGridData&type=topic">topic</a> <a href="agent.do?method=msgGridData&type=subscription">subscription</a></li>
</ul>
</body></html>
