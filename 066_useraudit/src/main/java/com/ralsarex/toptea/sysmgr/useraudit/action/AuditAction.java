/*
 * Struts dispatch action that saves one server's audit policy from a submitted form, for either
 * host auditing or Oracle database auditing. Each handler builds AuditRole objects from parallel
 * request parameter arrays, then replaces that server's roles and sets its enabled state through
 * the matching deployer. It then writes a business log entry and forwards back to the management
 * page. The logger and both deployers come in through the setters and must be set before any
 * request is dispatched.
 */
package com.ralsarex.toptea.sysmgr.useraudit.action;

import com.ralsarex.toptea.auc.BusinessLogger;
import com.ralsarex.toptea.sysmgr.useraudit.AuditRole;
import com.ralsarex.toptea.sysmgr.useraudit.OracleAuditDeployer;
import com.ralsarex.toptea.sysmgr.useraudit.UserAuditDeployer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class AuditAction extends DispatchAction {
	/** 定义日志对象 */
	private Category logger = Category.getInstance(AuditAction.class);
	/**
	 * Business logger, host deployer and Oracle deployer stay null until their setters run; the
	 * handlers use them without a null check.
	 */
	private BusinessLogger bLog = null;
	private UserAuditDeployer hostAudit = null;
	private OracleAuditDeployer oraAudit = null;

	public void setbLog(BusinessLogger bLog) {
		this.bLog = bLog;
	}

	public void setHostAudit(UserAuditDeployer hostAudit) {
		this.hostAudit = hostAudit;
	}

	public void setOraAudit(OracleAuditDeployer oraAudit) {
		this.oraAudit = oraAudit;
	}

	/**
	 * 保存主机审计策略
	 */
	public ActionForward saveHostCheckers(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		//服务器ID
		String serverId = request.getParameter("serverId");
		// These arrays are read in parallel: index i of each one describes one role. The loop is
		// sized by serverNet, so a shorter array, or a missing one (null), makes the loop throw.
		String[] serverNets = request.getParameterValues("serverNet");
		String[] serviceNames = request.getParameterValues("serviceName");
		String[] hosts = request.getParameterValues("host");
		String[] nets = request.getParameterValues("net");
		String[] users = request.getParameterValues("user");
		String[] isAllow = request.getParameterValues("isAllow");
		// isAllow and isSave are matched against "false" ignoring case, but status below uses
		// exact equals, so a status of "FALSE" still enables auditing.
		String[] isSave = request.getParameterValues("isSave");
		//处理角色数据
		if (serverNets != null) {
			AuditRole[] roles = new AuditRole[serverNets.length];
			for (int i = 0; i < roles.length; i++) {
				roles[i] = new AuditRole();
				roles[i].setServerId(serverId);
				roles[i].setServerNet(serverNets[i]);
				roles[i].setServiceName(serviceNames[i]);
				roles[i].setHost(hosts[i]);
				roles[i].setNet(nets[i]);
				roles[i].setUser(users[i]);
				// Only "false" in any case gives false; "no", an empty value or anything else
				// gives true.
				roles[i].setAllow("false".equalsIgnoreCase(isAllow[i]) ? false
						: true);
				roles[i].setSave("false".equalsIgnoreCase(isSave[i]) ? false
						: true);
			}
			this.hostAudit.setRoles(serverId, roles);
		} else {
			// With no serverNet rows, an empty array rather than null is passed, so the server's
			// existing roles are cleared.
			this.hostAudit.setRoles(serverId, new AuditRole[0]);
		}
		//修改状态
		this.hostAudit.setState(serverId, !"false".equals(request
				.getParameter("status")));
		//返回管理页面
		request.setAttribute("serverId", serverId);
		// serverId is set as a request attribute so the forwarded page can show the same server
		// again.
		this.bLog.log("useraudit", serverId, "修改配置");
		return mapping.findForward("showHostCheckers");
	}

	/**
	 * 保存Oracle数据库审计策略
	 */
	public ActionForward saveOraCheckers(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		//服务器ID
		String serverId = request.getParameter("serverId");
		// The Oracle form has no serviceName field, so this loop sets every other field the host
		// version sets.
		String[] serverNets = request.getParameterValues("serverNet");
		String[] hosts = request.getParameterValues("host");
		String[] nets = request.getParameterValues("net");
		String[] users = request.getParameterValues("user");
		String[] isAllow = request.getParameterValues("isAllow");
		String[] isSave = request.getParameterValues("isSave");
		//处理角色数据
		if (serverNets != null) {
			AuditRole[] roles = new AuditRole[serverNets.length];
			for (int i = 0; i < roles.length; i++) {
				roles[i] = new AuditRole();
				roles[i].setServerId(serverId);
				roles[i].setServerNet(serverNets[i]);
				roles[i].setHost(hosts[i]);
				roles[i].setNet(nets[i]);
				roles[i].setUser(users[i]);
				roles[i].setAllow("false".equalsIgnoreCase(isAllow[i]) ? false
						: true);
				roles[i].setSave("false".equalsIgnoreCase(isSave[i]) ? false
						: true);
			}
			this.oraAudit.setRoles(serverId, roles);
		} else {
			// Same as the host path: no rows clears the Oracle roles for this server.
			this.oraAudit.setRoles(serverId, new AuditRole[0]);
		}
		//修改状态
		this.oraAudit.setState(serverId, !"false".equals(request
				.getParameter("status")));
		//返回管理页面
		request.setAttribute("serverId", serverId);
		this.bLog.log("useraudit", serverId, "修改配置");
		// Forwards to the Oracle policy view instead of the host one.
		return mapping.findForward("showOraCheckers");
	}
}
