/*
 * Binds an event's six fields, in the column order of SQL, as one batch entry for the
 * login-failure table. loginTime must be non-null because it is dereferenced.
 */
package com.ralsarex.toptea.sysmgr.useraudit;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class LogFailureLogger extends AuditLogger {
	public static final String SQL = "insert into USER_AUDIT_LOGIN_FAILED(AGENT_ID,HOSTNAME,USER_ID,SERVICE_NAME,ADDRESSES,LOGIN_TIME) values(?,?,?,?,?,?)";

	@Override
	public void logger(PreparedStatement ps) throws SQLException {
		ps.setString(1, agentId);
		ps.setString(2, hostname);
		ps.setString(3, userId);
		ps.setString(4, serviceName);
		ps.setString(5, addresses);
		ps.setTimestamp(6, new Timestamp(loginTime.getTime()));
		ps.addBatch();
	}
}
