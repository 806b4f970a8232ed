/*
 * Serves the web console's requests for managing remote agents and gateways. It covers listing and
 * viewing them, starting, stopping, installing and uninstalling them, changing their configuration
 * and reporting route, removing them, probing node status, saving FTP settings and reading message
 * broker statistics. Most handlers read request parameters, call AgentManager, an installer
 * channel, a Gateway handle or AgentOperProxy, write a business log entry on success and put a
 * script object literal in the "resultMessage" attribute before forwarding to "jsonResult".
 * Gateway and batch operations report progress through an AgentEventListener registered on the
 * TopicEventCenter under a page-specific id. The two batch handlers share a static flag, so only
 * one batch runs at a time across all instances.
 */
package com.ralsarex.toptea.sysmgr.agent.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.agent.AgentException;
import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.AgentWebUIDomain;
import com.ralsarex.toptea.sysmgr.agent.DESEncrypt;
import com.ralsarex.toptea.sysmgr.agent.Gateway;
import com.ralsarex.toptea.sysmgr.agent.ProgressListener;
import com.ralsarex.toptea.sysmgr.agent.RemoteAgent;
import com.ralsarex.toptea.sysmgr.agent.entity.AgentEntity;
import com.ralsarex.toptea.sysmgr.agent.entity.GatewayEntity;
import com.ralsarex.toptea.sysmgr.agent.impl.AgentOperProxy;
import com.ralsarex.toptea.sysmgr.agent.impl.AgentStatusMonitor;
import com.ralsarex.toptea.sysmgr.agent.impl.GatewayInstaller;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteAgentInstaller;
import com.ralsarex.toptea.sysmgr.agent.impl.RemoteResourceManager;
import com.ralsarex.toptea.sysmgr.common.HessianProxyFactory;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.QueuedListener;
import com.ralsarex.toptea.sysmgr.gateway.event.MonitorEventObject;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.activemq.broker.jmx.BrokerViewMBean;
import org.apache.activemq.broker.jmx.QueueViewMBean;
import org.apache.activemq.broker.jmx.SubscriptionViewMBean;
import org.apache.activemq.broker.jmx.TopicViewMBean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.springframework.web.bind.RequestUtils;
import org.springframework.web.bind.ServletRequestBindingException;

/**
 * Agent主作用类
 */
public class AgentAction extends DispatchAction {
	// Agent相关管理
	private AgentManager agentManager;

	// 远程调用代理
	private AgentOperProxy agentOperProxy;

	// Agent安装器
	private RemoteAgentInstaller agentInstaller;

	// Gateway安装器
	private GatewayInstaller gatewayInstaller;

	// 事件中心
	private TopicEventCenter eventCenter;

	// 日志记录
	private BusinessLogger businessLogger;

	// 远程资源管理对象
	private RemoteResourceManager remoteResourceManager;

	// 权限对象
	private AgentWebUIDomain agentWebUIDomain;

	// Agent状态监视器
	private AgentStatusMonitor agentStatusMonitor;

	// 用来标识是否有批量任务执行
	private static volatile int batRunning = 1;

	/**
	 * Instance logger; AgentEventListener, an inner class, also writes its debug output through
	 * it.
	 */
	private Log logger = LogFactory.getLog(AgentAction.class);

	/** agentManager */
	public void setAgentManager(AgentManager agentManager) {
		// Each setter stores a collaborator injected by the container; the handlers dereference
		// these fields without null checks, so all of them must be set before requests are
		// dispatched.
		this.agentManager = agentManager;
	}

	/** agentOperProxy */
	public void setAgentOperProxy(AgentOperProxy agentOperProxy) {
		this.agentOperProxy = agentOperProxy;
	}

	/** agentInstaller */
	public void setRemoteAgentInstaller(RemoteAgentInstaller agentInstaller) {
		this.agentInstaller = agentInstaller;
	}

	/** gatewayInstaller */
	public void setGatewayInstaller(GatewayInstaller gatewayInstaller) {
		this.gatewayInstaller = gatewayInstaller;
	}

	/** eventCenter */
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	/** businessLogger */
	public void setBusinessLogger(BusinessLogger businessLogger) {
		this.businessLogger = businessLogger;
	}

	/** 远程资源管理对象 */
	public void setRemoteResourceManager(
			RemoteResourceManager remoteResourceManager) {
		this.remoteResourceManager = remoteResourceManager;
	}

	/** agentWebUIDomain */
	public AgentWebUIDomain getAgentWebUIDomain() {
		return agentWebUIDomain;
	}

	/** agentWebUIDomain */
	public void setAgentWebUIDomain(AgentWebUIDomain agentWebUIDomain) {
		this.agentWebUIDomain = agentWebUIDomain;
	}

	/** agentStatusMonitor */
	public void setAgentStatusMonitor(AgentStatusMonitor agentStatusMonitor) {
		this.agentStatusMonitor = agentStatusMonitor;
	}

	/**
	 * 获得所有Agent列表
	 */
	public ActionForward listAgents(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 获得Handles列表
		request.setAttribute("agents", agentManager.getAgentHandles());
		// The handle list is exposed to the "agentList" view under the attribute name "agents".
		return mapping.findForward("agentList");
	}

	/**
	 * 单个查看Agent
	 */
	public ActionForward viewAgent(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// The default is null, so a missing hostId parameter is passed on as null to both lookups
		// instead of failing parameter binding.
		String hostId = RequestUtils.getStringParameter(request, "hostId",
				null);

		request.setAttribute("agent", agentManager.getAgentHandle(hostId));

		request.setAttribute("route", agentManager.getRemoteAgentRoute(hostId));

		// Both the agent handle and its route are looked up from the same hostId and rendered by
		// the "agentView" forward.
		return mapping.findForward("agentView");
	}

	/**
	 * 安装/启动/卸载Agent
	 */
	public ActionForward installAgent(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// This dispatch target always throws UnsupportedOperationException, and so do startAgent
		// and uninstallAgent; startAgent2, installAgent2 and uninstallAgent2 are the handlers that
		// do the work.
		throw new UnsupportedOperationException("UnsupportedOperation Since Toptea5.0");
	}

	public ActionForward startAgent(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		throw new UnsupportedOperationException("UnsupportedOperation Since Toptea5.0");

	}

	public ActionForward uninstallAgent(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		throw new UnsupportedOperationException("UnsupportedOperation Since Toptea5.0");

	}

	public ActionForward startAgent2(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 启动Agent
		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String hostIp = RequestUtils.getStringParameter(request, "hostIp");
		String password = RequestUtils.getStringParameter(request, "password");
		// The channel defaults to 0 when the parameter is absent; the same number picks the local
		// installer channel or is handed to the gateway.
		int channel = RequestUtils.getIntParameter(request, "channel", 0);
		String userId = RequestUtils.getStringParameter(request, "userId");
		String resultMessage = "";
		// The host must already be registered. This lookup and the gateway check below sit outside
		// the try, so a failure here propagates out of the action instead of becoming a fail
		// message.
		AgentEntity ae = agentManager.getAgentEntity(hostId);
		// An agent attached to a non-default gateway is started by that gateway, which receives
		// the hostId and channel. Otherwise the local installer channel contacts the host directly
		// using only IP, user and password.
		if (ae.hasNonDefaultGateway()) {
			Gateway gw = agentManager.getGatewayHandle(ae.getGatewayHostId());
			try {
				gw.startAgent(hostIp, userId, password, hostId, channel);
				// Replies are script object literals with single-quoted strings and unquoted keys,
				// not strict JSON, so the page must evaluate them as such.
				resultMessage = "{success:true,data:'启动成功'}";

				// 业务日志
				businessLogger.log("agent", hostId, "启动Agent,hostId:" + hostId);

			} catch (Exception e) {
				logger.error("启动Agent失败", e);
				// The exception detail is rendered by WebHelper.exception2Html and placed inside
				// the single-quoted detail field.
				resultMessage = "{fail:true,code:'启动Agent失败',detail:'"
						+ WebHelper.exception2Html(e) + "'}";
			}

		} else {
			try {
				agentInstaller.getChannel(channel).startAgent(hostIp, userId,
						password);
				resultMessage = "{success:true,data:'启动成功'}";
				// 业务日志
				businessLogger.log("agent", hostId, "启动Agent,hostId:" + hostId);

			} catch (Exception e) {
				logger.error("启动Agent失败", e);
				resultMessage = "{fail:true,code:'启动Agent失败',detail:'"
						+ WebHelper.exception2Html(e) + "'}";
			}
		}

		// The page receives the reply through this request attribute, whichever branch produced
		// it.
		request.setAttribute("resultMessage", resultMessage);

		return mapping.findForward("jsonResult");
	}

	/**
	 * 停止Agent
	 */
	public ActionForward stopAgent2(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String resultMessage = "";
		AgentEntity agentEntity = agentManager.getAgentEntity(hostId);
		// The agent is contacted only when its recorded status is exactly 7; for any other value
		// the reply reports it as stopped or unreachable and nothing is sent.
		if (agentEntity.getStatus() != 7) {
			resultMessage = "{success:false,data:'Agent已停止或无法连接'}";

		} else {
			try {
				// The shutdown goes through the remote-call proxy keyed by hostId, not through the
				// gateway or installer.
				agentOperProxy.shutdown(hostId);
				resultMessage = "{success:true,data:'已成功停止'}";

				// 业务日志
				businessLogger.log("agent", hostId, "停止Agent,hostId:" + hostId);
				// 通过远程调用优化监控体系
				if (agentEntity.getStatus() != 4) {
					// Pushes status 6 for this agent to the monitor right away, so monitoring
					// reflects the stop without waiting for its own detection.
					agentStatusMonitor.notifyStatusChanged(hostId,
							6,"agent");
				}

			} catch (Exception e) {
				logger.error("停止Agent失败", e);
				resultMessage = "{fail:true,code:'停止Agent失败',detail:'"
						+ WebHelper.exception2Html(e) + "'}";
			}
		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 卸载Agent
	 */
	public ActionForward uninstallAgent2(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String hostId = RequestUtils.getStringParameter(request, "hostId");
		int channel = RequestUtils.getIntParameter(request, "channel", 0);
		// 已安装时可编辑：hostIp,password,userId
		String hostIp = RequestUtils.getStringParameter(request, "hostIp");
		String password = RequestUtils.getStringParameter(request, "password");
		String userId = RequestUtils.getStringParameter(request, "userId");

		String resultMessage = "";
		AgentEntity agentEntity = agentManager.getAgentEntity(hostId);

		// The uninstall route follows the same gateway-or-local split as startAgent2, using the
		// edited hostIp, userId and password from the request.
		if (agentEntity.hasNonDefaultGateway()) {
			Gateway gw = agentManager.getGatewayHandle(agentEntity
					.getGatewayHostId());
			try {
				gw.uninstallAgent(hostIp, userId, password, hostId, channel);
				// The registration is removed only after the remote uninstall returned normally;
				// if the uninstall throws, the agent stays registered and the reply carries the
				// error.
				agentManager.unregisterRemoteAgent(hostId);
				resultMessage = "{success:true,data:'卸载Agent成功'}";

				// 业务日志
				businessLogger.log("agent", hostId, "卸载Agent,hostId:" + hostId);

			} catch (Exception e) {
				logger.error("卸载Agent失败", e);
				resultMessage = "{fail:true,code:'卸载Agent失败',detail:'"
						+ WebHelper.exception2Html(e) + "'}";
			}
		} else {
			try {
				// 卸载Agent
				agentInstaller.getChannel(channel).uninstall(hostIp, userId,
						password, hostId);
				// 注销远程Agent
				agentManager.unregisterRemoteAgent(hostId);
				resultMessage = "{success:true,data:'卸载Agent成功'}";

				// 业务日志
				businessLogger.log("agent", hostId, "卸载Agent,hostId:" + hostId);

			} catch (Exception e) {
				logger.error("卸载Agent失败", e);
				resultMessage = "{fail:true,code:'卸载Agent失败',detail:'"
						+ WebHelper.exception2Html(e) + "'}";
			}
		}

		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 安装Agent-1
	 */
	public ActionForward preInstallAgent(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Step one of installation: this handler only identifies the remote OS and offers the
		// supported list; installAgent2 performs the actual install.
		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String hostIp = RequestUtils.getStringParameter(request, "hostIp");
		int channel = RequestUtils.getIntParameter(request, "channel", 0);
		String userId = RequestUtils.getStringParameter(request, "userId");
		String password = RequestUtils.getStringParameter(request, "password");
		String gatewayHostId = RequestUtils.getStringParameter(request,
				"gatewayHostId");

		String resultMessage = "";

		// 如果已经安装了Agent，返回失败信息
		if (agentManager.getAgentEntity(hostId) != null) {
			resultMessage = "{fail:true,code:'安装Agent失败',detail:'该主机已安装Agent'}";
		} else {
			String uname = null;
			String matchOs = "";
			Gateway gw = null;
			try {
				// 根据gateway状态,确定安装时使用的信道
				if (gatewayHostId == null
						|| gatewayHostId.equals("0.0.0.0")) {
					uname = agentInstaller.getChannel(channel).uname(hostIp,
							userId, password);
				} else {
					gw = agentManager.getGatewayHandle(gatewayHostId);
					// An unknown gateway id becomes an AgentException, so it is reported through
					// the same catch block as remote failures.
					if (gw == null) {
						throw new AgentException("无效的Gateway Id:"
								+ gatewayHostId);
					}
					uname = gw.uname(hostIp, userId, password, channel);
				}

				// -------根据uname获得匹配的os列表
				StringBuffer osAvaliable = new StringBuffer("");
				// 根据uname获得匹配的os
				Iterator it = remoteResourceManager.getSupportOs().keySet()
						.iterator();
				// Builds the quoted, comma-separated list of supported OS keys while choosing a
				// match. An exact equality always wins. A prefix match is kept only while nothing
				// has matched yet. For example, with keys iterated as "Linux" then "AIX" and uname
				// "Linux x86", "Linux" becomes matchOs by prefix.
				while (it.hasNext()) {
					// A comma is added before every entry except the first, so two keys A and B
					// produce 'A','B'.
					if (osAvaliable.length() > 0) {
						osAvaliable.append(",");
					}
					String itOs = (String) it.next();
					// Each OS key is escaped with jsString because it sits inside single quotes in
					// the reply.
					osAvaliable.append("'").append(jsString(itOs)).append("'");
					// When no key matches, matchOs stays the empty string and is sent as ''.
					if (uname.equals(itOs)) {
						matchOs = itOs;

					} else if (uname.startsWith(itOs) && matchOs.length() == 0) {
						matchOs = itOs;

					}
				}
				// Brackets are added after the loop; an empty supported-OS map yields [].
				osAvaliable.insert(0, "[").append("]");

				// Reply shape:
				// {success:true,data:{uname:'...',matchOs:'...',osAvailable:['...',...]}}. The
				// uname and matchOs values are escaped so quotes in remote output cannot break the
				// literal.
				resultMessage = "{success:true,data:{uname:'" + jsString(uname)
						+ "',matchOs:'" + jsString(matchOs) + "',osAvailable:"
						+ osAvaliable.toString() + "}}";
				// -------END

			} catch (Exception e) {
				logger.error("安装Agent失败", e);
				resultMessage = "{fail:true,code:'安装Agent失败',detail:'"
						+ WebHelper.exception2Html(e) + "'}";
			}

		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 安装Agent-2
	 */
	public ActionForward installAgent2(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Same parameters as preInstallAgent; the page is expected to resend them for step two.
		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String hostIp = RequestUtils.getStringParameter(request, "hostIp");
		int channel = RequestUtils.getIntParameter(request, "channel", 0);
		String userId = RequestUtils.getStringParameter(request, "userId");
		String password = RequestUtils.getStringParameter(request, "password");
		String gatewayHostId = RequestUtils.getStringParameter(request,
				"gatewayHostId");

		// 可选参数subManagerIp
		String subManagerIp = RequestUtils.getStringParameter(request,
				"subManagerIp", null);

		// The install properties carry subManagerIp only when it is non-empty; otherwise an empty
		// Properties object is passed to the installer or gateway.
		Properties installProp = new Properties();
		if (subManagerIp != null && subManagerIp.length() > 0) {
			installProp.setProperty("subManagerIp", subManagerIp);
		}

		String resultMessage = "";

		// The password is deliberately left out of the debug line; only IP, user and hostId are
		// logged.
		if (logger.isDebugEnabled()) {
			logger.debug("install agent:" + hostIp + "," + userId + ", "
					+ hostId);
		}

		// 如果已经安装了Agent，返回失败信息
		if (agentManager.getAgentEntity(hostId) != null) {
			// Re-checked here because the agent may have been registered between step one and step
			// two.
			resultMessage = "{fail:true,code:'安装Agent失败',detail:'该主机已安装Agent'}";
		} else if (gatewayHostId == null
				|| gatewayHostId.equals("0.0.0.0")) {
			// 当gateway不为null时，使用gateway安装Agent，
			// 当为null时，使用本地的Installer安装Agent
			try {
				// 安装Agent
				agentInstaller.getChannel(channel).install(hostIp, userId,
						password, hostId, installProp);
				// The success message and log entry come before registration, but all of it is
				// inside one try, so an exception from saveRemoteAgent still replaces the reply
				// with a fail message.
				resultMessage = "{success:true,data:'Agent安装成功'}";
				// 业务日志
				businessLogger
						.log("agent", hostId, "安装Agent,hostId:" + hostId);
				saveRemoteAgent(hostId, hostIp, "0.0.0.0", channel);
			} catch (Exception e) {
				logger.error("安装Agent失败", e);
				resultMessage = "{fail:true,code:'安装Agent失败',detail:'"
						+ WebHelper.exception2Html(e) + "'}";
			}
		} else {
			try {
				Gateway gw = agentManager.getGatewayHandle(gatewayHostId);
				// An unknown gateway id yields a fail message directly here rather than through an
				// exception, with the id escaped.
				if (gw == null) {
					resultMessage = "{fail:true,code:'安装Agent失败',detail:'无效的Gateway Id:"
							+ jsString(gatewayHostId) + "'}";
				} else {
					gw.installAgent(hostIp, userId, password, hostId, channel,
							installProp);
					resultMessage = "{success:true,data:'Agent安装成功'}";
					// 业务日志
					businessLogger
							.log("agent", hostId, "安装Agent,hostId:" + hostId);
					// Gateway installs are registered under the gateway that did the work, so
					// later start and uninstall calls route through it.
					saveRemoteAgent(hostId, hostIp, gatewayHostId, channel);
				}
			} catch (Exception e) {
				logger.error("安装Agent失败", e);
				resultMessage = "{fail:true,code:'安装Agent失败',detail:'"
						+ WebHelper.exception2Html(e) + "'}";
			}
		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 将文本转义为可放入单引号脚本字符串中的形式
	 */
	private static String jsString(String s) {
		// Casting to Object selects String.valueOf(Object), which turns null into "null"; the
		// char[] overload would throw on null instead.
		String text = String.valueOf((Object) s);
		// Sized with 16 spare characters so a few escapes fit before the buffer grows.
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			// Angle brackets and ampersand become unicode escapes, which a script parser reads as
			// the same characters, while the literal text never contains markup characters when
			// embedded in a page.
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			case '&': sb.append("\\u0026"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void saveRemoteAgent(String hostId, String hostIp,
			String gatewayHostId, int channel) {
		// 构造一个Agent对象
		AgentEntity ae = new AgentEntity();
		ae.setHostId(hostId);
		ae.setRoute(hostIp);
		ae.setHostIp(hostIp);
		ae.setConnectChannel(channel);
		// 确定Gateway
		ae.addGateway(agentManager.getGatewayEntity(gatewayHostId));
		agentManager.saveRemoteAgent(ae);

	}

	public ActionForward startGateway(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The gateway handlers take credentials directly and always use the gateway installer,
		// never an agent channel.
		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String hostIp = RequestUtils.getStringParameter(request, "hostIp");
		String password = RequestUtils.getStringParameter(request, "password");
		String userId = RequestUtils.getStringParameter(request, "userId");

		// 启动Gateway
		String resultMessage = "";

		try {
			// An empty id makes the listener id the request URI plus session id, and type 2 limits
			// it to events of that type.
			final AgentEventListener agentListener = createSessionEventListener(
					request, "", 2);
			// The installer reports progress as stage/message pairs; each is pushed to the page's
			// listener queue while this request is still running.
			gatewayInstaller.startGateway(hostIp, userId, password, hostId,
					new ProgressListener() {
						@Override
						public void currentState(String stage, String message) {
							// The listener is captured as a final local so the anonymous callback
							// can use it.
							agentListener.push(new String[] { stage, message });
						}
					});
			resultMessage = "{success:true,data:'启动成功'}";

			// 业务日志
			businessLogger.log("agent", hostId, "启动Gateway,hostId:" + hostId);
		} catch (Exception e) {
			logger.error("启动Gateway失败", e);
			resultMessage = "{fail:true,code:'启动Gateway失败',detail:'"
					+ WebHelper.exception2Html(e) + "'}";
		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	public ActionForward stopGateway(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String hostId = RequestUtils.getStringParameter(request, "hostId");

		String resultMessage = "";
		try {
			// A missing handle is reported as the gateway already being stopped.
			Gateway gateway = agentManager.getGatewayHandle(hostId);
			if (gateway == null) {
				resultMessage = "{fail:true,code:'停止Gateway失败',detail:'Gateway已停止'}";
			} else {
				// The sub-agent list is taken before shutdown so the reply can warn that agents
				// are still attached to the stopped gateway.
				AgentEntity[] subAgents = gateway.getSubAgents();
				// Shutdown is sent with a null argument; the reply then varies only with the
				// sub-agent count.
				gateway.shutdown(null);
				if (subAgents != null && subAgents.length > 0) {
					resultMessage = "{success:true,data:'已成功停止。尚有下级Agent,请及时恢复运行'}";
				} else {
					resultMessage = "{success:true,data:'已成功停止'}";
				}
				// 业务日志
				businessLogger
						.log("agent", hostId, "停止Gateway,hostId:" + hostId);
				// 通过远程调用优化监控体系
				if (agentManager.getGatewayEntity(hostId).getStatus() != 4) {
					agentStatusMonitor.notifyStatusChanged(hostId,
							6, "gateway");
				}
			}
		} catch (Exception e) {
			logger.error("停止Gateway失败", e);
			resultMessage = "{fail:true,code:'停止Gateway失败',detail:'"
					+ WebHelper.exception2Html(e) + "'}";
		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	public ActionForward installGateway(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String hostIp = RequestUtils.getStringParameter(request, "hostIp");
		String password = RequestUtils.getStringParameter(request, "password");
		String userId = RequestUtils.getStringParameter(request, "userId");

		String resultMessage = "";
		// 检索Gateway
		if (agentManager.getGatewayEntity(hostId) != null) {
			resultMessage = "{fail:true,code:'安装Gateway失败',detail:'该主机已安装了Gateway'}";
		} else {
			// 禁止在Server本机安装
			if (WebHelper.getAllLocalAddress().contains(hostIp)) {
				resultMessage = "{fail:true,code:'安装Gateway失败',detail:'不能在服务器上安装Gateway'}";
			} else {
				try {
					// The progress listener is created only after both checks pass, so refused
					// requests register nothing on the event center.
					final AgentEventListener agentListener = createSessionEventListener(
							request, "",
							2);
					// Install progress is streamed the same way as in startGateway.
					gatewayInstaller.install(hostIp, userId, password, hostId,
							new ProgressListener() {
								@Override
								public void currentState(String stage,
										String message) {
									agentListener.push(new String[] { stage,
											message });
								}
							});
					resultMessage = "{success:true,data:'Gateway安装成功'}";
					// 业务日志
					businessLogger.log("agent", hostId, "安装Gateway,hostId:"
							+ hostId);

				} catch (Exception e) {
					logger.error("安装Gateway失败", e);
					resultMessage = "{fail:true,code:'安装Gateway失败',detail:'"
							+ WebHelper.exception2Html(e) + "'}";
				}
			}
		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 卸载Gateway
	 */
	public ActionForward uninstallGateway(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String hostIp = RequestUtils.getStringParameter(request, "hostIp");
		String password = RequestUtils.getStringParameter(request, "password");
		String userId = RequestUtils.getStringParameter(request, "userId");

		String resultMessage = "";
		try {
			Gateway gw = agentManager.getGatewayHandle(hostId);
			// A missing handle is reported as already uninstalled, without contacting the host.
			if (gw == null) {
				resultMessage = "{fail:true,code:'卸载Gateway失败',detail:'Gateway已卸载'}";
			} else {
				AgentEntity[] subAgents = gw.getSubAgents();
				// A gateway with any sub-agents is refused; they have to be moved or removed
				// first.
				if (subAgents != null && subAgents.length > 0) {
					resultMessage = "{fail:true,code:'卸载Gateway失败',detail:'无法卸载，请先移除下级Agent'}";
				} else {
					final AgentEventListener agentListener = createSessionEventListener(
							request, "",
							2);
					// Uninstall progress is streamed to the page as stage/message pairs.
					gatewayInstaller.uninstall(hostIp, userId, password,
							hostId, new ProgressListener() {
								@Override
								public void currentState(String stage,
										String message) {
									agentListener.push(new String[] { stage,
											message });
								}
							});
					resultMessage = "{success:true,data:'已成功卸载Gateway'}";
					// 业务日志
					businessLogger.log("agent", hostId, "卸载Gateway,hostId:"
							+ hostId);
				}
			}
		} catch (Exception e) {
			logger.error("卸载Gateway失败", e);
			resultMessage = "{fail:true,code:'卸载Gateway失败',detail:'"
					+ WebHelper.exception2Html(e) + "'}";
		}

		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 修改Gateway参数
	 */
	public ActionForward modifyGatewayConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String hostId = RequestUtils.getStringParameter(request, "hostId");

		// Keys are the uppercase names the gateway configuration uses; each value is taken as a
		// string straight from the request.
		Map gatewayConfig = new HashMap(12);

		gatewayConfig.put("MANAGER_IP", RequestUtils.getStringParameter(
				request, "managerIp"));

		gatewayConfig.put("MANAGER_PORT", RequestUtils.getStringParameter(
				request, "managerPort"));

		// HOST_ID comes from the hostId used to look up the gateway, not from a separate
		// parameter.
		gatewayConfig.put("HOST_ID", hostId);
		gatewayConfig.put("HOST_IP", RequestUtils.getStringParameter(request,
				"hostIp"));
		gatewayConfig.put("THREADPOOL_SIZE", RequestUtils.getStringParameter(
				request, "threadpoolSize"));
		gatewayConfig.put("MANAGER_LISTENER_PORT",
				RequestUtils.getStringParameter(request, "managerListenerPort"));
		gatewayConfig.put("AGENT_LISTENER_PORT", RequestUtils
				.getStringParameter(request, "agentListenerPort"));
		gatewayConfig.put("FS_MAX_USED", RequestUtils.getStringParameter(
				request, "fsMaxUsed"));
		gatewayConfig.put("DATA_KEEPDAY", RequestUtils.getStringParameter(
				request, "dataKeepday"));
		gatewayConfig.put("RESOURCE_PATTERN", RequestUtils
				.getStringParameter(request, "resourcePattern"));
		gatewayConfig.put("UPLOAD_CHANNEL", RequestUtils.getStringParameter(
				request, "uploadChannel"));

		String resultMessage = "";
		try {
			Gateway gw = agentManager.getGatewayHandle(hostId);
			if (gw == null) {
				resultMessage = "{fail:true,code:'修改Gateway参数失败',detail:'Gateway已被卸载'}";
			} else {
				// The return code decides the reply: 1 means the change was accepted and the
				// gateway is restarting, 0 means nothing changed, and any other value means
				// failure.
				int code = gw.modifyConfiguration(null, gatewayConfig);
				if (code == 1) {
					resultMessage = "{success:true,data:'指令已提交,正在重启Gateway,请稍后刷新界面'}";
					// Only the accepted case is written to the business log.
					businessLogger.log("agent", hostId, "修改Gateway配置,hostId:"
							+ hostId);

				} else if (code == 0) {
					resultMessage = "{fail:true,code:'修改Gateway参数失败',detail:'参数无变化,修改失败'}";
				} else {
					resultMessage = "{fail:true,code:'修改Gateway参数失败',detail:'参数修改失败,请查看Gateway日志'}";
				}
			}
		} catch (Exception e) {
			logger.error("修改Gateway参数失败", e);
			resultMessage = "{fail:true,code:'修改Gateway参数失败',detail:'"
					+ WebHelper.exception2Html(e) + "'}";
		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 修改Agent参数
	 */
	public ActionForward modifyAgentConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// type "upload" changes which node the agent reports through. Any other non-null type
		// rewrites the agent's own settings.
		String type = RequestUtils.getStringParameter(request, "type");
		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String resultMessage = "";
		if (logger.isDebugEnabled()) {
			logger.debug("modifyAgentConfig:type=" + type + ",hostId=" + hostId);
		}

		AgentEntity entity = agentManager.getAgentEntity(hostId);

		// A missing entity means the agent is no longer registered, so nothing is sent.
		if (entity == null) {
			resultMessage = "{fail:true,code:'修改Agent参数失败',detail:'Agent已被卸载'}";
		} else if ("upload".equals(type)) {
			// 直接修改Agent上报参数
			// 先获得管理地址管理的Agent，
			String gatewayId = RequestUtils
					.getStringParameter(request, "gatewayId");
			// The current gateway, address and port are read from the stored entity before
			// anything changes.
			String oldGatewayId = entity.getGatewayHostId();
			String hostIp = entity.getHostIp();
			int port = entity.getPort();

			// 根据最新返回的gatewayId判断使用底层还是上级中继上发参数
			if (gatewayId.equals("0.0.0.0")) {
				// 查询到实际的管理Ip，
				try {
					RemoteAgent agent = (RemoteAgent) new HessianProxyFactory(
							RemoteAgent.class).create(hostIp, port, null);
					// The address returned by who() is then set as the agent's manager IP. The
					// agent is detached from its old gateway and unregistered, so it registers
					// again when it next reports.
					final String managerIp = agent.who();
					logger.debug("managerIp is " + managerIp);
					// 修改Agent管理IP,支持多管理
					agent.changeManagerIp(managerIp);
					// 将Agent移除，由Agent上报，
					Gateway gw = agentManager.getGatewayHandle(oldGatewayId);
					gw.removeAgent(hostId);
					agentManager.unregisterRemoteAgent(hostId);
					resultMessage = "{success:true,data:'正在修改上发配置,请稍后刷新配置树'}";
					businessLogger.log("agent", hostId, "修改Agent上传参数,hostId:"
							+ hostId);

				} catch (Exception e) {
					logger.error("修改Agent上发参数失败", e);
					resultMessage = "{fail:true,code:'修改Agent上发参数失败',detail:'"
							+ WebHelper.exception2Html(e) + "'}";
				}

			} else {
				// 由上级中继上发参数
				try {
					Gateway gw = agentManager.getGatewayHandle(gatewayId);
					// The new gateway takes control of the agent first. The old registration is
					// removed only after that call returns, so a failure leaves the old path in
					// place.
					gw.controlAgent(hostId, hostIp, port);
					// 移除旧Gateway;
					if (oldGatewayId.equals("0.0.0.0")) {
						agentManager.unregisterRemoteAgent(hostId);
					} else {
						gw = agentManager.getGatewayHandle(oldGatewayId);
						gw.removeAgent(hostId);
						agentManager.unregisterRemoteAgent(hostId);
					}
					resultMessage = "{success:true,data:'正在修改上发配置,请稍后刷新配置树'}";
					businessLogger.log("agent", hostId, "修改Agent上传参数,hostId:"
							+ hostId);
				} catch (Exception e) {
					logger.error("修改Agent上发参数失败", e);
					resultMessage = "{fail:true,code:'修改Agent上发参数失败',detail:'"
							+ WebHelper.exception2Html(e) + "'}";
				}

			}

		} else {
			try {
				// Read-modify-write: the agent's current configuration is fetched, the fields from
				// the request are overlaid, and the whole map is sent back.
				Map agentConfig = agentOperProxy.getConfiguration(hostId);

				updateMap(request, agentConfig);
				// 远程修改Agent的配置参数
				agentOperProxy.modifyConfiguration(hostId, agentConfig);
				resultMessage = "{success:true,data:'指令已提交,正在重启Agent,请稍后刷新界面'}";
				businessLogger.log("agent", hostId, "修改Agent参数,hostId:" + hostId);

			} catch (Exception e) {
				logger.error("修改Agent参数失败", e);
				resultMessage = "{fail:true,code:'修改Agent参数失败',detail:'"
						+ WebHelper.exception2Html(e) + "'}";
			}
		}

		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 获取批量任务的线程锁：检查与设置在同一把锁下完成，另一个批量任务正在执行时返回false
	 */
	private static synchronized boolean takeBatch() {
		// The check and the set run under the class lock. A value of 1 means free and 0 means
		// busy. Of two concurrent callers, the first sees 1 and sets 0, and the second sees 0 and
		// gets false.
		if (batRunning == 0) {
			return false;
		}
		batRunning = 0;
		return true;
	}

	/**
	 * 批量修改Agent
	 */
	public ActionForward batchModifyAgent(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 判断是否有批量任务执行，
		if (!takeBatch()) {
			// The busy reply uses a data field, not detail, for its message.
			request
					.setAttribute("resultMessage",
							"{fail:true,data:'另一个批量操作正在进行，请稍后再试！'}");
			return mapping.findForward("jsonResult");
		}
		// The try/finally resets the flag to 1 on every exit, including exceptions thrown inside
		// the loop.
		try {

		// Per-host results are streamed to the page through this listener; the returned reply only
		// says the batch finished.
		AgentEventListener listener = createSessionEventListener(request, "",
				2);

		String hostIdList = RequestUtils
				.getStringParameter(request, "hostIdList");
		String gatewayId = RequestUtils.getStringParameter(request, "gatewayId");

		String resultMessage = "";

		// 得到hostId数组
		String[] hostIds;
		// An empty or missing list skips the loop but still sends the end tag and a success reply.
		if (hostIdList != null && !hostIdList.equals("")) {
			// String.split drops trailing empty strings, so "h1,h2," yields two ids.
			hostIds = hostIdList.split(",");

			for (int i = 0; i < hostIds.length; i++) {
				if (logger.isDebugEnabled()) {
					logger.debug("modifyAgentConfig:type=upload,hostId="
							+ hostIds[i]);
				}
				AgentEntity entity = agentManager
						.getAgentEntity(hostIds[i]);
				if (entity == null) {
					// Each pushed pair is a result code and a message: "0" for success and "1" for
					// failure.
					listener.push(new String[] { "1", "hostId:" + hostIds[i]
							+ ",Agent已被卸载" });
				} else {

					// The caption is used in progress messages instead of the raw hostId.
					String caption = entity.getCaption();
					// 直接修改Agent上报参数
					// 先获得管理地址管理的Agent，
					String oldGatewayId = entity.getGatewayHostId();
					String hostIp = entity.getHostIp();
					int port = entity.getPort();

					// 根据最新返回的gatewayId判断使用底层还是上级中继上发参数
					if (gatewayId.equals("0.0.0.0")) {
						// 查询到实际的管理Ip，
						try {

							RemoteAgent agent = (RemoteAgent) new HessianProxyFactory(
									RemoteAgent.class).create(hostIp, port,
									null);
							final String managerIp = agent.who();
							logger.debug("managerIp is " + managerIp);
							// 修改Agent管理IP,支持多管理
							agent.changeManagerIp(managerIp);
							// 将Agent移除，由Agent上报，
							Gateway gw = agentManager.getGatewayHandle(oldGatewayId);
							gw.removeAgent(hostIds[i]);
							agentManager.unregisterRemoteAgent(hostIds[i]);

							listener.push(new String[] {
									"0",
									"Agent:" + caption + ",修改Agent上传参数成功" });
							businessLogger.log("agent", hostIds[i],
									"修改Agent上传参数,hostId:" + hostIds[i]);

						} catch (Exception e) {
							// Each host's failure is caught and pushed on its own, so the loop
							// continues with the next host.
							logger.error("修改Agent上发参数失败", e);
							listener.push(new String[] {
									"1",
									"Agent:" + caption + ",修改Agent上发参数失败:"
											+ e.getMessage() });
						}

					} else {
						// 由上级中继上发参数
						try {
							Gateway gw = agentManager.getGatewayHandle(gatewayId);
							// As in the single-agent case, the new gateway takes control before
							// the old registration is removed.
							gw.controlAgent(hostIds[i], hostIp, port);
							// 移除旧Gateway;
							if (oldGatewayId.equals("0.0.0.0")) {
								agentManager.unregisterRemoteAgent(hostIds[i]);
							} else {
								gw = agentManager.getGatewayHandle(oldGatewayId);
								gw.removeAgent(hostIds[i]);
								agentManager.unregisterRemoteAgent(hostIds[i]);
							}

							listener.push(new String[] {
									"0",
									"Agent:" + caption + ",修改Agent上传参数成功" });
							businessLogger.log("agent", hostIds[i],
									"修改Agent上传参数,hostId:" + hostIds[i]);
						} catch (Exception e) {
							logger.error("修改Agent上发参数失败", e);
							listener.push(new String[] {
									"1",
									"Agent:" + caption + "修改Agent上发参数失败,"
											+ e.getMessage() });
						}
					}
				}
			}
		}
		// "__end_tag" tells the page that no more progress entries follow.
		listener.push(new String[] { "0", "__end_tag" });
		resultMessage = "{success:true,data:'批量修改完成,请稍后刷新配置树'}";
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
		} finally {
			// 释放线程锁
			batRunning = 1;
		}
	}

	/**
	 * 批量移除Agent对象
	 */
	public ActionForward batchRemoveObject(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// 判断是否有批量任务执行，
		if (!takeBatch()) {
			// Same busy check and reply as batchModifyAgent; both handlers share the one static
			// flag.
			request
					.setAttribute("resultMessage",
							"{fail:true,data:'另一个批量操作正在进行，请稍后再试！'}");
			return mapping.findForward("jsonResult");
		}

		// The listener is registered under the request URI plus session id, replacing any earlier
		// one for this page.
		AgentEventListener listener = createSessionEventListener(request, "",
				2);

		String hostIdList = RequestUtils
				.getStringParameter(request, "hostIdList");
		String resultMessage = "";
		// 得到hostId数组
		String[] hostIds;
		if (hostIdList != null && !hostIdList.equals("")) {
			// 批量删除
			hostIds = hostIdList.split(",");

			// A host id with no entity is reported as already removed and the loop continues.
			for (int i = 0; i < hostIds.length; i++) {
				AgentEntity entity = agentManager
						.getAgentEntity(hostIds[i]);
				if (entity != null) {
					// 只记录信息，不抛出异常
					String caption = entity.getCaption();
					// Only an entity whose status is exactly 4 is unregistered; any other status
					// is pushed as a failure for an active object.
					if (entity.getStatus() != 4) {
						listener
								.push(new String[] { "1", "移除Agent:" + caption
										+ "失败,无法删除活动中的对象" });
					} else {
						agentManager.unregisterRemoteAgent(hostIds[i]);
						listener.push(new String[] { "0", "移除Agent:" + caption
								+ "成功!" });
						businessLogger.log("agent", hostIds[i],
								"移除Agent对象,hostId:" + hostIds[i]);
					}
				} else {
					listener
							.push(new String[] { "1", "移除对象失败,Agent已被移除,hostId:"
									+ hostIds[i] });
				}
			}
		}
		// After the end tag the flag goes back to 1, so another batch may start.
		listener.push(new String[] { "0", "__end_tag" });
		resultMessage = "{success:true,data:'批量移除对象完成'}";
		// 释放线程锁
		batRunning = 1;
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 从request中更新map
	 * 
	 * @param request
	 * @param map
	 * @throws ServletRequestBindingException
	 */
	private void updateMap(HttpServletRequest request, Map map)
			throws ServletRequestBindingException {

		// Seven values are parsed from the request. A non-numeric value for a numeric field throws
		// ServletRequestBindingException, which the caller reports as a fail message.
		Float fsMaxUsed = RequestUtils.getFloatParameter(request, "fsMaxUsed");
		Integer procCountLimit = RequestUtils.getIntParameter(request,
				"procCountLimit");

		Integer threadpoolSizeLimit = RequestUtils.getIntParameter(request,
				"threadpoolSizeLimit");
		Float keepDays = RequestUtils.getFloatParameter(request, "keepDays");

		Integer needEncrypt = RequestUtils.getIntParameter(request,
				"needEncrypt");
		Integer logLevel = RequestUtils.getIntParameter(request, "logLevel");

		// subManagerIp defaults to the empty string, so leaving it out writes "" into the agent's
		// configuration.
		String subManagerIp = RequestUtils.getStringParameter(request,
				"subManagerIp", "");

		// Only these seven lowercase keys are overwritten; every other key fetched from the agent
		// is sent back unchanged.
		map.put("fs_max_used", fsMaxUsed);
		map.put("proc_count_limit", procCountLimit);
		map.put("threadpool_size_limit", threadpoolSizeLimit);
		map.put("keep_days", keepDays);
		map.put("need_encrypt", needEncrypt);
		map.put("log_level", logLevel);
		map.put("sub_manager_ip", subManagerIp);

	}

	/**
	 * 移除对象
	 */
	public ActionForward removeObject(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String type = RequestUtils.getStringParameter(request, "type");

		String resultMessage = "";
		// type selects the registry: "gateway" and "agent" are handled, and anything else gets a
		// fail reply.
		if ("gateway".equals(type)) {
			GatewayEntity entity = agentManager.getGatewayEntity(hostId);
			if (entity != null) {
				// A gateway may be removed when its status is 4 or 0 and it has no sub-agents; any
				// other status counts as active.
				if (entity.getStatus() == 4
						|| entity.getStatus() == 0) {
					if (entity.getSubAgents().size() > 0) {
						resultMessage = "{fail:true,code:'移除对象失败',detail:'无法删除尚有下级Agent的Gateway'}";
					} else {
						agentManager.unregisterGateway(hostId);
						resultMessage = "{success:true,data:'Gateway已被移除'}";
						businessLogger.log("agent", hostId, "移除Gateway对象,hostId:"
								+ hostId);
					}
				} else {
					resultMessage = "{fail:true,code:'移除对象失败',detail:'无法删除活动中的对象'}";
				}
			} else {
				resultMessage = "{fail:true,code:'移除对象失败',detail:'Gateway已被移除'}";
			}
		} else if ("agent".equals(type)) {
			AgentEntity entity = agentManager.getAgentEntity(hostId);
			if (entity != null) {
				// An agent may be removed only when its status is exactly 4.
				if (entity.getStatus() != 4) {
					resultMessage = "{fail:true,code:'移除对象失败',detail:'无法删除活动中的对象'}";
				} else {
					agentManager.unregisterRemoteAgent(hostId);
					resultMessage = "{success:true,data:'Agent已被移除'}";
					businessLogger.log("agent", hostId, "移除Agent对象,hostId:"
							+ hostId);
				}
			} else {
				resultMessage = "{fail:true,code:'移除对象失败',detail:'Agent已被移除'}";
			}
		} else {
			// The unknown type is echoed back escaped, because it comes straight from the request.
			resultMessage = "{fail:true,code:'移除对象失败',detail:'无效的类型:" + jsString(type) + "'}";
		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 停止Agent服务
	 */
	public ActionForward stopAgentService(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String resultMessage = "";

		String type = RequestUtils.getStringParameter(request, "type");
		String hostId = RequestUtils.getStringParameter(request, "hostId");
		String serviceId = RequestUtils.getStringParameter(request, "serviceId");
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("stopAgentService: hostId=" + hostId
						+ ",serviceId=" + serviceId);
			}
			// type "server" replaces the hostId with the fixed id "localhost@sysmgr", so the proxy
			// targets the manager itself. A missing type makes this line throw, which the catch
			// turns into a fail reply.
			if (type.equals("server")) {
				hostId = "localhost@sysmgr";
			}
			agentOperProxy.stopService(hostId, serviceId);
			resultMessage = "{success:true,data:'指令已提交'}";
			businessLogger.log("agent", hostId, "停止Agent服务,hostId:" + hostId
					+ ",sid:" + serviceId);

		} catch (Exception e) {
			logger.error("停止服务失败", e);
			// This reply escapes only the exception message with jsString, not exception2Html as
			// other handlers do; a null message appears as "null".
			resultMessage = "{fail:true,code:'错误',detail:'停止服务失败,"
					+ jsString(e.getMessage()) + "'}";
		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");

	}

	/**
	 * treeView路由方法
	 */
	public ActionForward treeView(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// 创建事件监听器
		createSessionEventListener(request, request.getRequestURI()
				+ request.getRequestedSessionId() + "treeView",
				9);

		// 在进入到树状图前，将需要判断的权限提前取出
		// 首先获得所有定义的权限
		String[] privileges = agentWebUIDomain.listPrivileges();
		// 对privileges进行逐个遍历
		StringBuffer sb = new StringBuffer("{\n");

		// Builds an object literal of privilege name to check result, one per line. For example,
		// privileges p1 (allowed) and p2 (denied) give {\n'p1':true,\n'p2':false\n}.
		for (int i = 0; i < privileges.length; i++) {
			sb.append("'").append(privileges[i]).append("':").append(
					agentWebUIDomain.check(privileges[i]));
			// A comma goes after every entry except the last; with no privileges the result is
			// {\n}.
			if (i != privileges.length - 1) {
				sb.append(",");
			}
			sb.append("\n");
		}
		sb.append("}");

		request.setAttribute("privileges", sb.toString());

		return mapping.findForward("treeView");

	}

	/**
	 * 全网视图
	 */
	public ActionForward globalView(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Only forwards to the view; no data is prepared here.
		return mapping.findForward("globalView");
	}

	/**
	 * 检查节点连接状态并转到节点信息页
	 */
	public ActionForward checkNodeInfo(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// All three parameters default to the empty string, so the string comparisons below do not
		// meet null.
		String id = RequestUtils.getStringParameter(request, "id", "");
		String type = RequestUtils.getStringParameter(request, "type", "");
		String ip = RequestUtils.getStringParameter(request, "ip", "");
		if (logger.isDebugEnabled()) {
			logger.debug("id=" + id + ",type=" + type + ",ip=" + ip);
		}
		// 如果类型是Gateway，调用Gateway接口确认否已经连接上
		if ("gateway".equals(type) && !id.equals("0.0.0.0")) {
			GatewayEntity entity = agentManager.getGatewayEntity(id);
			// Only managed nodes are probed. The entity must exist, because this line dereferences
			// it outside any try.
			if (entity.isManaged()) {
				try {
					// currentTime is used as a liveness probe. A normal return reports status 3 to
					// the monitor and an exception reports status 5, so the node page shows the
					// probed state.
					agentManager.getGatewayHandle(id).currentTime(null);
					// 通过远程调用优化监控体系
					agentStatusMonitor.notifyStatusChanged(entity.getHostId(),
							3,"gateway");

				} catch (Exception e1) {
					logger.warn("checkNodeInfo", e1);
					agentStatusMonitor.notifyStatusChanged(entity.getHostId(),
							5,"gateway");

				}
			}
		} else if ("agent".equals(type)) {
			AgentEntity entity = agentManager.getAgentEntity(id);

			if (entity.isManaged()) {
				try {
					// Agents are probed through the remote-call proxy by id rather than through a
					// gateway handle.
					agentOperProxy.currentTime(id);
					// 通过远程调用优化监控体系
					agentStatusMonitor.notifyStatusChanged(entity.getHostId(),
							3,"agent");
				} catch (Exception e1) {
					logger.warn("checkNodeInfo", e1);
					// 通过远程调用优化监控体系
					agentStatusMonitor.notifyStatusChanged(entity.getHostId(),
							5,"agent");
				}
			}
		}

		// The parameters are echoed back for the nodeInfo view whether or not a probe ran.
		request.setAttribute("id", id);
		request.setAttribute("type", type);
		request.setAttribute("ip", ip);

		return mapping.findForward("nodeInfo");
	}

	/**
	 * 修改Agent管理状态
	 */
	public ActionForward modifyAgentMgrStatus(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// agents is a list of host ids separated by semicolons, unlike the comma-separated lists
		// of the batch handlers.
		String agents = request.getParameter("agents");

		String resultMessage = "{success:true,data:'成功修改Agent管理状态'}";
		// currentId tracks the id being processed, so the error reply and log can name the entry
		// that failed.
		String currentId = "";
		try {
			// A missing parameter makes split throw, and the catch reports it. Processing stops at
			// the first exception, and entries already modified stay modified.
			String[] idArray = agents.split(";");
			for (int i = 0; i < idArray.length; i++) {
				currentId = idArray[i];
				AgentEntity agent = agentManager
						.getAgentEntity(idArray[i]);
				// Unknown ids are skipped silently and do not turn the reply into a failure.
				if (agent != null) {
					// 修改Agent业务状态
					agentManager.modifyAgentManageStatus(currentId);

					// The last argument of this log overload is 0 here and 1 in the failure entry
					// below.
					businessLogger.log("agent", agent.getHostId(),
							"修改管理状态成功,状态修改为"
									+ (agent.isManaged() ? "管理中" : "非管理"),
							"modifyAgentMgrStatus", agent.getCaption(), 0);
				}
			}
		} catch (Exception e) {
			logger.error("修改Agent管理状态失败", e);
			businessLogger.log("agent", currentId, "修改管理状态失败,id列表:" + agents,
					"modifyAgentMgrStatus", currentId, 1);
			// Both the id and the exception message are escaped before being put into the
			// single-quoted detail.
			resultMessage = "{fail:true,code:'错误',detail:'修改Agent管理状态失败,id:"
					+ jsString(currentId) + "message:" + jsString(e.getMessage()) + "'}";
		}
		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 修改系统参数(FTP等)
	 */
	public ActionForward modifySystemConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String ftpUser = request.getParameter("ftpUser");
		String ftpPasswd = request.getParameter("ftpPasswd");
		String ftpDir = request.getParameter("ftpDir");
		String resultMessage = "{success:true,data:'参数保存成功'}";

		// hasError gates four stages in order: directory check, FTP login test, saving the
		// settings and publishing them to gateways. Once it is set, the later stages are skipped
		// and the last reply set is returned.
		int hasError = 0;
		// 校验参数
		File file = new File(ftpDir);
		if (hasError == 0) {
			// The directory is checked on the manager's own file system.
			if (!file.isDirectory()) {
				resultMessage = "{fail:true,code:'错误',detail:'目录[" + jsString(ftpDir)
						+ "]不存在或者不是合法的目录'}";
				hasError = 1;
			}
		}

		if (hasError == 0) {
			// 尝试使用ftp连接一下。
			FTPClient client = null;
			try {
				client = new FTPClient();
				try {
					// The credentials are tested against the FTP service at the installer's local
					// service IP and FTP port; a connect failure is logged and rethrown with just
					// that IP.
					client.connect(agentInstaller.getLocalServiceIp(), agentInstaller.getFtpPort());

				} catch (Exception e) {
					logger.error("Ftp测试失败", e);
					throw new Exception("Ftp连接失败:"
							+ agentInstaller.getLocalServiceIp());
				}
				// login returning false is turned into an exception, so both failure kinds reach
				// the same catch and reply.
				if (!client.login(ftpUser, ftpPasswd)) {
					throw new Exception("错误的用户名或密码");
				}

			} catch (Exception e) {
				resultMessage = "{fail:true,code:'Ftp失败',detail:'" + jsString(e.getMessage())
						+ "'}";
				hasError = 1;

			} finally {
				// The client is disconnected in finally whenever it is still connected, including
				// after a failed login.
				if (client != null && client.isConnected()) {
					client.disconnect();
					client = null;
				}
			}

		}
		// 持久化参数文件
		Properties ftpProps = new Properties();
		if (hasError == 0) {
			try {
				ftpProps.setProperty("FTP_USER", ftpUser);
				ftpProps.setProperty("TARGET_DIR", ftpDir);
				// The password is stored encrypted with DESEncrypt. The same Properties object,
				// encrypted value included, is what gets published to the gateways below.
				ftpProps.setProperty("FTP_PASSWD", DESEncrypt
						.encryptString(ftpPasswd));
				// 持久化配置
				agentManager.storeConfig(ftpProps);
				// 业务日志
				businessLogger.log("agent", "ftpConfig", "修改FTP配置");

			} catch (Exception e) {
				hasError = 1;
				logger.error("保存配置信息失败", e);
				resultMessage = "{fail:true,code:'保存配置信息失败',detail:'"
						+ jsString(e.getMessage()) + "'}";
			}
		}
		// 将修改的参数发布到每个Gateway
		if (hasError == 0) {
			StringBuffer hostIds = new StringBuffer();
			// Publishing continues past failures. The ids of gateways that threw are collected as
			// "id1;id2;", and the reply still reports the save as successful.
			Iterator it = agentManager.getGatewayHandles().entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry en = (Map.Entry) it.next();
				final Gateway gw = (Gateway) en.getValue();
				try {
					gw.modifyConfiguration(null, ftpProps);
				} catch (Exception e) {
					logger.error("发布信息失败", e);
					hostIds.append(en.getKey()).append(";");
				}
			}
			if (hostIds.length() > 0) {
				resultMessage = "{success:true,data:'参数保存成功,以下Gateway发布失败:"
						+ hostIds.toString() + "'}";
			}

		}

		request.setAttribute("resultMessage", resultMessage);
		return mapping.findForward("jsonResult");
	}

	/**
	 * 取得gridData数据
	 */
	public ActionForward msgGridData(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		StringBuffer resultMessage = new StringBuffer();

		String type = request.getParameter("type");
		// The broker is read through the platform MBean server, so it has to be registered in this
		// JVM under the names below.
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		if ("broker".equals(type)) {
			// The JMX proxy is created without checking that the MBean is registered, so a missing
			// broker surfaces as an exception on the first getter call and propagates out of the
			// action.
			BrokerViewMBean bsmbm = MBeanServerInvocationHandler
					.newProxyInstance(mbs, new ObjectName(
							"localBroker:BrokerName=toptea-server,Type=Broker"),
							BrokerViewMBean.class, true);
			// Reply shape: {'root':[{...}]}, a single-row grid whose numbers are all written as
			// quoted strings.
			resultMessage.append("{'root':[");
			if (bsmbm != null) {
				resultMessage.append("{'enqueue':'").append(
						bsmbm.getTotalEnqueueCount());
				resultMessage.append("','dequeue':'").append(
						bsmbm.getTotalDequeueCount());
				resultMessage.append("','message':'").append(
						bsmbm.getTotalMessageCount());
				resultMessage.append("','consumer':'").append(
						bsmbm.getTotalConsumerCount());
				// The queue count is the length of the array of queue names the broker returns.
				resultMessage.append("','queue':'").append(
						bsmbm.getQueues().length);
				resultMessage.append("'}");
			}
			resultMessage.append("]}");
		}
		if ("queue".equals(type)) {
			// The trailing * in the pattern matches every queue MBean of this broker, whatever its
			// other key properties are.
			Set mbeans = mbs.queryNames(new ObjectName(
					"localBroker:BrokerName=toptea-server,Type=Queue,*"), null);
			resultMessage.append("{'root':[");
			if (mbeans != null) {
				// fist marks the first row, so commas go only between rows; no matches give
				// {'root':[]}.
				boolean fist = true;
				for (Iterator iterator = mbeans.iterator(); iterator.hasNext();) {
					ObjectName name = (ObjectName) iterator.next();
					QueueViewMBean qsmbm = MBeanServerInvocationHandler
							.newProxyInstance(mbs, name, QueueViewMBean.class,
									true);
					// The same comma logic is repeated in the subscription and topic branches.
					if (fist)
						fist = false;
					else
						resultMessage.append(",");
					resultMessage.append("{'bname':'").append(qsmbm.getName());
					resultMessage.append("','enqueue':'").append(
							qsmbm.getEnqueueCount());
					resultMessage.append("','dequeue':'").append(
							qsmbm.getDequeueCount());
					resultMessage.append("','expired':'").append(
							qsmbm.getExpiredCount());
					resultMessage.append("','consumer':'").append(
							qsmbm.getConsumerCount());
					resultMessage.append("','queue':'").append(
							qsmbm.getQueueSize());
					resultMessage.append("'}");
				}
			}
			resultMessage.append("]}");
		}
		if ("subscription".equals(type)) {
			Set mbeans = mbs.queryNames(new ObjectName(
					"localBroker:BrokerName=toptea-server,Type=Subscription,*"),
					null);
			resultMessage.append("{'root':[");
			if (mbeans != null) {
				boolean fist = true;
				for (Iterator iterator = mbeans.iterator(); iterator.hasNext();) {
					ObjectName name = (ObjectName) iterator.next();
					SubscriptionViewMBean qsmbm = MBeanServerInvocationHandler
							.newProxyInstance(mbs, name,
									SubscriptionViewMBean.class, true);
					if (fist)
						fist = false;
					else
						resultMessage.append(",");
					resultMessage.append("{'dname':'").append(
							qsmbm.getDestinationName());
					// Durability is encoded as "Y" or "N".
					resultMessage.append("','durable':'").append(
							qsmbm.isDurable() ? "Y" : "N");
					resultMessage.append("','enqueue':'").append(
							qsmbm.getEnqueueCounter());
					resultMessage.append("','dequeue':'").append(
							qsmbm.getDequeueCounter());
					resultMessage.append("','dispache':'").append(
							qsmbm.getDispatchedCounter());
					resultMessage.append("','dispacheQueue':'").append(
							qsmbm.getDispatchedQueueSize());
					resultMessage.append("'}");
				}
			}
			resultMessage.append("]}");
		}
		// A type matching none of the four branches leaves the reply as the empty string.
		if ("topic".equals(type)) {
			Set mbeans = mbs.queryNames(new ObjectName(
					"localBroker:BrokerName=toptea-server,Type=Topic,*"), null);
			resultMessage.append("{'root':[");
			if (mbeans != null) {
				boolean fist = true;
				for (Iterator iterator = mbeans.iterator(); iterator.hasNext();) {
					ObjectName name = (ObjectName) iterator.next();
					TopicViewMBean qsmbm = MBeanServerInvocationHandler
							.newProxyInstance(mbs, name, TopicViewMBean.class,
									true);
					if (fist)
						fist = false;
					else
						resultMessage.append(",");
					resultMessage.append("{'bname':'").append(qsmbm.getName());
					resultMessage.append("','enqueue':'").append(
							qsmbm.getEnqueueCount());
					resultMessage.append("','dequeue':'").append(
							qsmbm.getDequeueCount());
					resultMessage.append("','expired':'").append(
							qsmbm.getExpiredCount());
					resultMessage.append("','consumer':'").append(
							qsmbm.getConsumerCount());
					resultMessage.append("','queue':'").append(
							qsmbm.getQueueSize());
					resultMessage.append("'}");
				}
			}
			resultMessage.append("]}");
		}

		request.setAttribute("resultMessage", resultMessage.toString());
		return mapping.findForward("jsonResult");
	}

	/**
	 * 构建数据发布Listener,使之能够在用户门户上传递数据
	 * 
	 * @param request
	 * @param id
	 * @param eventType
	 */
	private AgentEventListener createSessionEventListener(
			HttpServletRequest request, String id, int eventType) {
		// An empty or null id falls back to the request URI plus the requested session id, so each
		// page of a session gets its own listener. A missing session id contributes the text
		// "null".
		if (id == null || id.length() == 0) {
			// id为页面标识
			id = request.getRequestURI() + request.getRequestedSessionId();
		}
		AgentEventListener l = new AgentEventListener(id, eventType);
		// 可能已经存在Listener，如果存在，则需要移除
		Listener temp = eventCenter.getListener(id);
		if (temp == null) {
			// Both branches subscribe the new listener to the "__monitor_event" topic.
			eventCenter.addListener("__monitor_event", l);
		} else {
			eventCenter.removeListener(temp);
			eventCenter.addListener("__monitor_event", l);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Add a listener :id = " + id + ",listenerClass = "
					+ l.getClass());
		}
		// Callers either push their own progress entries into the returned queue or, as treeView
		// does, rely on events the event center delivers.
		return l;
	}

	/**
	 * Queue-backed listener tied to one page id. It keeps only MonitorEventObject events whose
	 * type equals the one given at creation and pushes their message into the queue for the page
	 * to collect; the handlers above also push their own progress entries into it directly.
	 */
	public class AgentEventListener extends QueuedListener {

		/**
		 * The event type to forward; events with any other type are dropped in onEvent.
		 */
		private int eventType;

		public AgentEventListener(String id, int eventType) {
			// 只关心本页面的事件(本页面特征码标识)
			setId(id);
			this.eventType = eventType;
		}

		public boolean accepts(EventObject e) {
			// Only the event class is checked here; filtering by type happens in onEvent.
			return e instanceof MonitorEventObject;
		}

		@SuppressWarnings("unchecked")
		public void onEvent(EventObject event) {
			// The instanceof check is repeated because onEvent may be called with any EventObject.
			if (event instanceof MonitorEventObject) {
				MonitorEventObject e = (MonitorEventObject) event;
				// 只处理特定类型的消息
				if (e.getType() != eventType) {
					return;
				}

				// The message is cast to a string map only for debug output; the push below
				// forwards it unchanged whatever its type.
				if (logger.isDebugEnabled()) {
					HashMap<String, String> message = (HashMap<String, String>) e
							.getMessage();

					logger.debug("receive event:id=" + this.getId()
							+ ",eventType=" + this.eventType);
					logger.debug("hostId=" + message.get("hostId") + ",type="
							+ message.get("type") + ",status="
							+ message.get("event"));
				}

				// 将消息推送到用户门户
				push(e.getMessage());
			}
		}

	}
}
