/*
 * Static helper that follows getDelegate through nested DBCP DelegatingConnection layers until the
 * result is no longer one, and returns that innermost connection.
 */
package com.ralsarex.toptea.sql;

import java.sql.Connection;

import org.apache.commons.dbcp.DelegatingConnection;

public class DelegatingOriginalConnection {

	private DelegatingOriginalConnection() {
	}

	public static Connection getOriginalConnection(DelegatingConnection connection) {
		Connection delegate = connection.getDelegate();
		while (delegate instanceof DelegatingConnection) {
			delegate = ((DelegatingConnection) delegate).getDelegate();
		}
		return delegate;
	}
}
