/*
 * Carries the fields of one audit event: agent, host, user, service, client address, login time
 * and an int pass value. Each subclass decides how those fields are bound to a JDBC
 * PreparedStatement built from its own SQL text. Subclasses fill the event through the setters and
 * then call logger once per event; nothing here executes the batch.
 */
package com.ralsarex.toptea.sysmgr.useraudit;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

public abstract class AuditLogger {
	protected String agentId;
	protected String hostname;
	protected String userId;
	protected String serviceName;
	protected String addresses;
	protected Date loginTime;
	protected int pass;

	/**
	 * Implementations bind their fields to the statement's parameters and then call addBatch.
	 */
	public abstract void logger(PreparedStatement stat) throws SQLException;
	
	public int getPass() {
		return pass;
	}

	public void setPass(int pass) {
		this.pass = pass;
	}

	/**
	 * The subclasses declare a static final SQL that hides this instance field, so reading SQL
	 * through an AuditLogger reference gives this field and not a subclass's constant.
	 */
	public String SQL;
	
	public String getAddresses() {
		return addresses;
	}
	public String getAgentId() {
		return agentId;
	}
	public String getHostname() {
		return hostname;
	}
	public Date getLoginTime() {
		return loginTime;
	}
	public String getServiceName() {
		return serviceName;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}
	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	public void setAddresses(String addresses) {
		this.addresses = addresses;
	}
}
