/*
 * Sends SMS messages by calling a configured stored procedure once per recipient, queued as one
 * JDBC batch on a single pooled connection. init copies the connection settings and procedure name
 * from the inherited properties. The pool is built on the first send from those values, so init
 * must run first. destroy closes the pool only if one was built.
 */
package com.ralsarex.toptea.sysmgr.sms;

import com.ralsarex.toptea.sysmgr.SendException;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * 发短信程序，通过存储过程将短信写入数据库
 *
 */
public class SmsToDBSender extends AbstractSmsSender {
	private static final String PROTOCOL_SMSTODB = "SMSDB";

	/**
	 * Volatile so that the check outside the lock in getDataSource sees a pool only after it is
	 * fully configured.
	 */
	volatile BasicDataSource _dataSource;
	private String driverClassName;
	private String url;
	private String username;
	private String password;
	private String procedure;
	private Map<String, Integer> regexAlarmGrade;

	public void init() {
		url = properties.getProperty("smsdb.url");
		driverClassName = properties.getProperty("smsdb.driver");
		username = properties.getProperty("smsdb.username");
		password = properties.getProperty("smsdb.password");
		procedure = properties.getProperty("smsdb.procedure");
	}

	public void destroy() throws Exception {
		if (_dataSource != null) {
			_dataSource.close();
		}
	}

	private DataSource getDataSource() {
		if (_dataSource != null) {
			return _dataSource;
		}
		synchronized (this) {
			// one more time, in case the DataSource was initialized
			// while we were blocking
			if (_dataSource != null) {
				return _dataSource;
			}

			BasicDataSource bds = new BasicDataSource();
			bds.setDriverClassName(driverClassName);
			bds.setUrl(url);
			bds.setUsername(username);
			bds.setPassword(password);
			// At most 5 connections are open at once, with 1 to 2 kept idle. Connections idle for
			// 60000 ms can be evicted, and getConnection waits up to 2000 ms for a free one.
			bds.setMaxActive(5);
			bds.setMaxIdle(2);
			bds.setMinIdle(1);
			bds.setMinEvictableIdleTimeMillis(1000 * 60l);
			bds.setMaxWait(2000l);
			_dataSource = bds;
		}

		return _dataSource;
	}

	@Override
	public void send(SmsMessage[] messages) throws SendException {
		Connection conn = null;
		CallableStatement cstmt = null;
		int subCode = 0;
		try {
			conn = getDataSource().getConnection();
			conn.setAutoCommit(true);
			// Builds the escape "{call <procedure>(?,?,?,?)}", filled with recipient, text, the
			// fixed 77 and the grade.
			cstmt = conn.prepareCall(new StringBuilder("{call  ")
					.append(procedure).append("(?,?,?,?)}").toString());
			for (int i = 0; i < messages.length; i++) {
				String[] to = messages[i].getTo();
				for (int j = 0; j < to.length; j++) {
					// Blank recipients and messages with empty text add no row.
					if (to[j] != null && !"".equals(to[j])
							&& messages[i].getText() != null
							&& !"".equals(messages[i].getText())) {
						cstmt.setString(1, to[j]);
						cstmt.setString(2, messages[i].getText());
						cstmt.setInt(3, 77);
						// 未匹配任何正则时使用默认级别0
						subCode = 0;
						// The first entry whose pattern matches the whole text wins. For example,
						// ".*ALARM.*" mapped to 2 gives "disk ALARM" grade 2.
						for (Map.Entry<String, Integer> entry : regexAlarmGrade
								.entrySet()) {
							if (messages[i].getText().matches(entry.getKey())) {
								subCode = entry.getValue();
								break;
							}
						}
						cstmt.setInt(4, subCode);
						cstmt.addBatch();
					}
				}
			}
			// Any failure, including a null map, becomes a SendException, and finally closes the
			// statement and connection.
			cstmt.executeBatch();
		} catch (Exception e) {
			throw new SendException("短信发送失败", e);
		} finally {
			BeanUtil.closeResource(cstmt, conn);
		}
	}

	@Override
	public String getProtocol() {
		return PROTOCOL_SMSTODB;
	}

	public Map<String, Integer> getRegexAlarmGrade() {
		return regexAlarmGrade;
	}

	public void setRegexAlarmGrade(Map<String, Integer> regexAlarmGrade) {
		this.regexAlarmGrade = regexAlarmGrade;
	}
}
