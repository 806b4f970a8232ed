<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%!
	/** 一个提交到agent.do的表单: 方法名, 标题, 以逗号分隔的字段名 */
	String form(String method, String title, String fields) {
		StringBuffer sb = new StringBuffer("<form method=\"post\" action=\"agent.do\"><input type=\"hidden\" name=\"method\" value=\"");
		sb.append(method).append("\">").append(title);
		String[] f = fields.split(",");
		for (int i = 0; i < f.length; i++)
			sb.append(" ").append(f[i]).append(" <input name=\"").append(f[i]).append(f[i].startsWith("passw") || f[i].equals("ftpPasswd") ? "\" type=\"password\">" : "\">");
		return sb.append(" <input type=\"submit\" value=\"提交\"></form>").toString();
	}
%><html><head><title>采集监控</title></head><body>
<p><a href="agent.do?method=listAgents">Agent列表</a> <a href="agent.do?method=globalView">全网视图</a></p>
<p>权限</p><pre>${privileges}</pre>
<%=form("preInstallAgent", "检查主机", "hostId,hostIp,channel,userId,password,gatewayHostId")%>
<%=form("installAgent2", "安装Agent", "hostId,hostIp,channel,userId,password,gatewayHostId,subManagerIp")%>
<%=form("startAgent2", "启动Agent", "hostId,hostIp,channel,userId,password")%>
<%=form("stopAgent2", "停止Agent", "hostId")%>
<%=form("uninstallAgent2", "卸载Agent", "hostId,hostIp,channel,userId,password")%>
<%=form("installGateway", "安装Gateway", "hostId,hostIp,userId,password")%>
<%=form("startGateway", "启动Gateway", "hostId,hostIp,userId,password")%>
<%=form("stopGateway", "停止Gateway", "hostId")%>
<%=form("uninstallGateway", "卸载Gateway", "hostId,hostIp,userId,password")%>
<%=form("modifyGatewayConfig", "Gateway参数", "hostId,managerIp,managerPort,hostIp,threadpoolSize,managerListenerPort,agentListenerPort,fsMaxUsed,dataKeepday,resourcePattern,uploadChannel")%>
<%=form("modifyAgentConfig", "Agent参数(type=upload: 改上级gatewayId)", "type,hostId,gatewayId,fsMaxUsed,procCountLimit,threadpoolSizeLimit,keepDays,needEncrypt,logLevel,subManagerIp")%>
<%=form("batchModifyAgent", "批量修改上级", "hostIdList,gatewayId")%>
<%=form("batchRemoveObject", "批量移除Agent", "hostIdList")%>
<%=form("removeObject", "移除对象(type=agent|gateway)", "hostId,type")%>
<%=form("modifyAgentMgrStatus", "切换管理状态(;分隔)", "agents")%>
<%=form("stopAgentService", "停止服务(type=server: 本机)", "type,hostId,serviceId")%>
<%=form("checkNodeInfo", "节点信息(type=agent|gateway)", "id,type,ip")%>
<%=form("modifySystemConfig", "FTP参数", "ftpUser,ftpPasswd,ftpDir")%>
</body></html>
