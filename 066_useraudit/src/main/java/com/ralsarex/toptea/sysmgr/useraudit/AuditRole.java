/*
 * Decides whether an audit event matches a configured rule. Every criterion that is set (server
 * id, service-name prefix, server subnet, client host or subnet, user) must match, and a null or
 * empty criterion matches anything. The two pass overloads run the same checks for an AuditLogger
 * and for an OracleLogonLogger, reading the address and identity from different fields. Both rely
 * on passClient and ipMatchNet, which parse dotted IPv4 text with getIp4. The getters hand back ""
 * for unset criteria.
 */
package com.ralsarex.toptea.sysmgr.useraudit;

public class AuditRole {
	protected String serverId = null;
	protected String serverNet = null;
	protected String host = null;
	protected String serviceName = null;
	protected String net = null;
	protected String user = null;

	/**
	 * Both flags default to true.
	 */
	protected boolean allow = true;
	protected boolean save = true;

	/**
	 * Checks run in order, and the first mismatch returns false. The server ip is passed in
	 * separately because AuditLogger has no field for it.
	 */
	protected boolean pass(AuditLogger log, String ip) {
		if (serverId != null && serverId.length() != 0
				&& !serverId.equals(log.agentId))
			return false;// 服务id不匹配
		// This is a prefix test: serviceName "ORCL" accepts "ORCL.world" but rejects "orcl".
		if (serviceName != null && serviceName.length() != 0)
			if (log.serviceName == null
					|| (log.serviceName.length() == 0 || !log.serviceName
							.startsWith(serviceName)))
				return false;// 服务名称不匹配
		// A null ip fails whenever a server subnet is configured.
		if (serverNet != null && serverNet.length() != 0
				&& (ip == null || !ipMatchNet(ip, serverNet)))
			return false;// 服务IP不在服务网段内
		boolean passClient = passClient(log);
		if (!passClient)
			return false;// 客户端IP不在网段内
		if (user != null && user.length() != 0 && !user.equals(log.userId))
			return false;// 操作用户不匹配
		return true;
	}

	/**
	 * Does the same as the AuditLogger overload but has no service-name check.
	 */
	protected boolean pass(OracleAuditDeployer.OracleLogonLogger log) {
		if (serverId != null && serverId.length() != 0
				&& !serverId.equals(log.oracleId))
			return false;// 服务ID不匹配
		if ( serverNet != null && serverNet.length() != 0
				&& (log.oracleIp == null || !ipMatchNet(log.oracleIp, serverNet)))
			return false;// 服务IP不在服务网段内
		boolean passClient = passClient(log);
		if ( !passClient)
			return false;// 客户端IP不在网段内
		if ( user != null && user.length() != 0 && !user.equals(log.user))
			return false;// 操作用户不匹配
		return true;
	}

	protected boolean passClient(AuditLogger log) {
		boolean passClient = (host == null || host.length() == 0)
				&& (net == null || net.length() == 0);
		if ( !passClient) {// 配置了客户端主机或网段限制
			if (host != null && host.length() != 0 && host.equals(log.addresses))
				passClient = true;// 主机IP匹配
			else if (net != null && net.length() != 0 && log.addresses != null
					&& ipMatchNet(log.addresses, net))
				passClient = true;// 主机IP在网段内
		}
		return passClient;
	}

	protected boolean passClient(OracleAuditDeployer.OracleLogonLogger log) {
		boolean passClient = (host == null || host.length() == 0)
				&& (net == null || net.length() == 0);
		if ( !passClient) {// 配置了客户端主机或网段限制
			// Here host is compared against log.host, but the subnet test uses log.ip.
			if (host != null && host.length() != 0 && host.equals(log.host))
				passClient = true;// 主机IP匹配
			else if (net != null && net.length() != 0 && log.ip != null
					&& ipMatchNet(log.ip, net))
				passClient = true;// 主机IP在网段内
		}
		return passClient;
	}

	protected boolean ipMatchNet(String ip, String net) {
		int _ip = getIp4(ip);
		if ( _ip == 0)
			return false;
		int point = net.indexOf("/");
		int _net;
		if ( point < 0)
			_net = getIp4(net);
		else
			_net = getIp4(net.substring(0, point));
		if ( point < 0) {
			if (_ip == getIp4(net))
				return true;
			else
				return false;
		}
		// A non-numeric prefix throws NumberFormatException. A prefix of 0 is special-cased
		// because a Java int shift by 32 acts as a shift by 0 and would leave every bit set.
		int mask = Integer.parseInt(net.substring(point + 1));
		// 前缀长度转换为网络掩码
		int netMask = mask == 0 ? 0 : (0xFFFFFFFF << (32 - mask));
		if ((_ip & netMask) == (_net & netMask))
			return true;
		else
			return false;
	}

	protected int getIp4(String ip) {
		String[] p = ip.split("[.]");
		if ( p.length > 4) {
			return 0;
		} else {
			int ip4 = 0;
			for (int i = 0; i < p.length; i++)
				try {
					int q = Integer.parseInt(p[i]);
					if ( q > 255 || q < 0)
						return 0;
					ip4 += (q << ((3 - i) * 8));
				} catch (NumberFormatException ex) {
					return 0;
				}
			return ip4;
		}
	}

	public boolean isAllow() {
		return allow;
	}

	/**
	 * The setters store null as given, and pass treats null and "" alike.
	 */
	public String getHost() {
		return host == null ? "" : host;
	}

	public String getNet() {
		return net == null ? "" : net;
	}

	public boolean isSave() {
		return save;
	}

	public String getServerId() {
		return serverId == null ? "" : serverId;
	}

	public String getServiceName() {
		return serviceName == null ? "" : serviceName;
	}

	public String getServerNet() {
		return serverNet == null ? "" : serverNet;
	}

	public String getUser() {
		return user == null ? "" : user;
	}

	public void setAllow(boolean allow) {
		this.allow = allow;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setNet(String net) {
		this.net = net;
	}

	public void setSave(boolean save) {
		this.save = save;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setServerNet(String serverNet) {
		this.serverNet = serverNet;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
