/*
 * Holds search criteria for audit records: an event type, agent, host, user, service, address, a
 * login-time range and a mistyMatch flag. It has only getters and setters, and nothing here
 * parses, validates or applies the values. The time bounds stay as raw strings in whatever format
 * they were given. A caller sets only the criteria it needs, and the rest stay null.
 */
package com.ralsarex.toptea.sysmgr.useraudit;

public class LoggerFilter {
	private String type;
	private String agentId;
	private String hostname;
	private String userId;
	private String serviceName;
	private String addresses;
	private String loginTimeStart;
	/**
	 * A plain flag here; this class gives it no meaning of its own.
	 */
	private boolean mistyMatch;
	private String loginTimeEnd;

	public void setType(String type) {
		this.type = type;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public void setAddresses(String addresses) {
		this.addresses = addresses;
	}

	public void setLoginTimeStart(String loginTimeStart) {
		this.loginTimeStart = loginTimeStart;
	}

	public void setMistyMatch(boolean mistyMatch) {
		this.mistyMatch = mistyMatch;
	}

	public void setLoginTimeEnd(String loginTimeEnd) {
		this.loginTimeEnd = loginTimeEnd;
	}

	public String getType() {
		return type;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getHostname() {
		return hostname;
	}

	public String getUserId() {
		return userId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getAddresses() {
		return addresses;
	}

	public String getLoginTimeStart() {
		return loginTimeStart;
	}

	public boolean isMistyMatch() {
		return mistyMatch;
	}

	public String getLoginTimeEnd() {
		return loginTimeEnd;
	}
}
