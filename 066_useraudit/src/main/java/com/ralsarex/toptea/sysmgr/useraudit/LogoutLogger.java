/*
 * Records a completed session. The base fields plus logout time, a logonTime count and the pass
 * value are bound into a nine-parameter batch entry for the login table.
 */
package com.ralsarex.toptea.sysmgr.useraudit;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class LogoutLogger extends AuditLogger {
	/**
	 * Starts as null, so setLogoutTime must be called before logger, or the getTime call on it
	 * throws.
	 */
	protected Date logoutTime = null;
	/**
	 * Bound unchanged as a long into LOGON_TIME; its unit is not fixed here.
	 */
	protected long logonTime ;

	public static final String SQL = "insert into USER_AUDIT_LOGIN(AGENT_ID,HOSTNAME,USER_ID,SERVICE_NAME,ADDRESSES,LOGIN_TIME,LOGOUT_TIME,LOGON_TIME,pass) values(?,?,?,?,?,?,?,?,?)";

	@Override
	public void logger(PreparedStatement ps) throws SQLException {
		ps.setString(1, agentId);
		ps.setString(2, hostname);
		ps.setString(3, userId);
		ps.setString(4, serviceName);
		ps.setString(5, addresses);
		ps.setTimestamp(6, new Timestamp(loginTime.getTime()));
		ps.setTimestamp(7, new Timestamp(logoutTime.getTime()));
		ps.setLong(8, logonTime);
		// pass comes from the base class and is 0 unless set.
		ps.setInt(9,pass);
		ps.addBatch();
	}
	
	public long getLogonTime() {
		return logonTime;
	}
	
	public Date getLogoutTime() {
		return logoutTime;
	}

	public void setLogonTime(long logonTime) {
		this.logonTime = logonTime;
	}

	public void setLogoutTime(Date logoutTime) {
		this.logoutTime = logoutTime;
	}
}
