/*
 * Extends the DBCP pool so that each borrowed connection is tracked while it is open.
 * getConnection records a stack-trace marker holding the borrow time in a synchronized map keyed
 * by the raw pooled connection, then returns that connection wrapped in TopteaConnection. The
 * wrapper forwards JDBC calls to the pooled connection, and its close also removes the map entry
 * and logs how long the connection was held. When the pool fails to supply a connection, the
 * recorded caller of every connection still in the map is logged as a warning.
 */
package com.ralsarex.toptea.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TopteaDataSource extends BasicDataSource {

	private Log log = LogFactory.getLog(TopteaDataSource.class);

	/**
	 * Returns the map field itself, not a copy, so its entries change as connections are borrowed
	 * and closed; iterating it needs a lock on the map, as getConnection takes.
	 */
	public Map getConnectionMap() {
		return connectionMap;
	}

	/**
	 * Keys are the connections from super.getConnection, not the wrappers, and values are
	 * StackTraceExceptions that record where and when each was borrowed. An entry lasts from a
	 * successful getConnection until the wrapper's close.
	 */
	private java.util.Map connectionMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Never thrown; it is only created to capture the creating call stack and the creation time in
	 * milliseconds.
	 */
	private class StackTraceException extends Exception {

		long time;

		StackTraceException(long time) {
			this.time = time;
		}

		StackTraceException() {
			this(System.currentTimeMillis());
		}

		/**
		 * Reports the third frame of the stack captured when this object was built, skipping the
		 * innermost two; a stack with fewer than three frames gets a fixed placeholder text
		 * instead.
		 */
		public String getStackTraceInfo() {
			StackTraceElement[] stackTrace = getStackTrace();
			if (stackTrace.length > 2)
				return stackTrace[2].toString();
			else
				return "未知程序";
		}
	}

	/**
	 * Only delegates to the pool; connectionMap is not cleared here, so entries for unclosed
	 * wrappers remain.
	 */
	@Override
	public void close() throws SQLException {
		super.close();
	}

	/**
	 * Wrapper handed out by getConnection; con is the raw pooled connection and also the key in
	 * connectionMap, so close must remove it by that same reference.
	 */
	public class TopteaConnection implements Connection {
		Connection con = null;

		public TopteaConnection(Connection con) {
			this.con = con;
		}

		/**
		 * Returns con unchanged unless it is a DelegatingConnection, in which case every DBCP
		 * layer is stripped to reach the innermost connection; the map and the wrapper are left
		 * untouched.
		 */
		public Connection getOriginalConnection() {
			Connection con = this.con;
			if (con instanceof DelegatingConnection)
				con = DelegatingOriginalConnection.getOriginalConnection((DelegatingConnection) this.con);
			return con;
		}

		/**
		 * This method and the other plain forwarders pass the call straight to con with no
		 * tracking, and the statements, metadata and other objects they return are not wrapped.
		 */
		public int getHoldability() throws SQLException {
			return con.getHoldability();
		}

		public int getTransactionIsolation() throws SQLException {
			return con.getTransactionIsolation();
		}

		public void clearWarnings() throws SQLException {
			con.clearWarnings();
		}

		/**
		 * The entry is removed before con.close, so it is gone even if that call throws. For
		 * example, a marker made at time 1000 and a close at 1250 logs 250 milliseconds. A second
		 * close finds no entry, logs nothing and still calls con.close.
		 */
		public void close() throws SQLException {
			StackTraceException e = (StackTraceException) connectionMap.remove(con);
			if (log.isDebugEnabled() && e != null)
				log.debug(e.getStackTraceInfo() + "关闭连接,共使用" + (System.currentTimeMillis() - e.time) + "毫秒");
			con.close();
		}

		public void commit() throws SQLException {
			con.commit();
		}

		public void rollback() throws SQLException {
			con.rollback();
		}

		public boolean getAutoCommit() throws SQLException {
			return con.getAutoCommit();
		}

		public boolean isClosed() throws SQLException {
			return con.isClosed();
		}

		public boolean isReadOnly() throws SQLException {
			return con.isReadOnly();
		}

		public void setHoldability(int holdability) throws SQLException {
			con.setHoldability(holdability);
		}

		public void setTransactionIsolation(int level) throws SQLException {
			con.setTransactionIsolation(level);
		}

		public void setAutoCommit(boolean autoCommit) throws SQLException {
			con.setAutoCommit(autoCommit);
		}

		public void setReadOnly(boolean readOnly) throws SQLException {
			con.setReadOnly(readOnly);
		}

		public String getCatalog() throws SQLException {
			return con.getCatalog();
		}

		public void setCatalog(String catalog) throws SQLException {
			con.setCatalog(catalog);
		}

		public DatabaseMetaData getMetaData() throws SQLException {
			return con.getMetaData();
		}

		public SQLWarning getWarnings() throws SQLException {
			return con.getWarnings();
		}

		public Savepoint setSavepoint() throws SQLException {
			return con.setSavepoint();
		}

		public void releaseSavepoint(Savepoint savepoint) throws SQLException {
			con.releaseSavepoint(savepoint);
		}

		public void rollback(Savepoint savepoint) throws SQLException {
			con.rollback(savepoint);
		}

		public Statement createStatement() throws SQLException {
			return con.createStatement();
		}

		public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
			return con.createStatement(resultSetType, resultSetConcurrency);
		}

		public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
			return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		}

		public Map getTypeMap() throws SQLException {
			return con.getTypeMap();
		}

		public void setTypeMap(Map map) throws SQLException {
			con.setTypeMap(map);
		}

		public String nativeSQL(String sql) throws SQLException {
			return con.nativeSQL(sql);
		}

		public CallableStatement prepareCall(String sql) throws SQLException {
			return con.prepareCall(sql);
		}

		public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
			return con.prepareCall(sql, resultSetType, resultSetConcurrency);
		}

		public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
			return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}

		public PreparedStatement prepareStatement(String sql) throws SQLException {
			return con.prepareStatement(sql);
		}

		public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
			return con.prepareStatement(sql, autoGeneratedKeys);
		}

		public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
			return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
		}

		public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
			return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}

		public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
			return con.prepareStatement(sql, columnIndexes);
		}

		public Savepoint setSavepoint(String name) throws SQLException {
			return con.setSavepoint(name);
		}

		public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
			return con.prepareStatement(sql, columnNames);
		}
	
		// JDBC 4 and 4.1 methods, handed on to the wrapped connection.

		public Clob createClob() throws SQLException {
			return con.createClob();
		}

		public Blob createBlob() throws SQLException {
			return con.createBlob();
		}

		public NClob createNClob() throws SQLException {
			return con.createNClob();
		}

		public SQLXML createSQLXML() throws SQLException {
			return con.createSQLXML();
		}

		public boolean isValid(int timeout) throws SQLException {
			return con.isValid(timeout);
		}

		public void setClientInfo(String name, String value) throws SQLClientInfoException {
			con.setClientInfo(name, value);
		}

		public void setClientInfo(Properties properties) throws SQLClientInfoException {
			con.setClientInfo(properties);
		}

		public String getClientInfo(String name) throws SQLException {
			return con.getClientInfo(name);
		}

		public Properties getClientInfo() throws SQLException {
			return con.getClientInfo();
		}

		public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
			return con.createArrayOf(typeName, elements);
		}

		public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
			return con.createStruct(typeName, attributes);
		}

		public void setSchema(String schema) throws SQLException {
			con.setSchema(schema);
		}

		public String getSchema() throws SQLException {
			return con.getSchema();
		}

		public void abort(Executor executor) throws SQLException {
			con.abort(executor);
		}

		public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
			con.setNetworkTimeout(executor, milliseconds);
		}

		public int getNetworkTimeout() throws SQLException {
			return con.getNetworkTimeout();
		}

		/**
		 * Returns this wrapper when iface is a type it implements, such as Connection, and
		 * otherwise asks the wrapped connection.
		 */
		public Object unwrap(Class iface) throws SQLException {
			return iface.isInstance(this) ? this : con.unwrap(iface);
		}

		/**
		 * Follows the same rule as unwrap: true for types this wrapper implements, otherwise the
		 * wrapped connection answers.
		 */
		public boolean isWrapperFor(Class iface) throws SQLException {
			return iface.isInstance(this) || con.isWrapperFor(iface);
		}
}

	@Override
	public Connection getConnection() throws SQLException {
		// The count covers connections borrowed and not yet closed through a wrapper, so a wrapper
		// that is never closed stays counted.
		if (log.isDebugEnabled()) {
			log.debug("当前连接数" + connectionMap.size());
		}
		Connection con = null;
		try {
			con = super.getConnection();
		} catch (SQLException e) {
			// Iterating a synchronized map's values view is not thread-safe unless the map's own
			// lock is held. One caller frame is added per outstanding connection, and the original
			// SQLException is then rethrown unchanged.
			if (log.isWarnEnabled()) {
				Collection exs = connectionMap.values();
				StringBuffer buf = new StringBuffer();
				synchronized (connectionMap) {
					for (Iterator it = exs.iterator(); it.hasNext();) {
						StackTraceException element = (StackTraceException) it.next();
						buf.append("\n" + element.getStackTraceInfo());
					}
				}
				log.warn("当前连接使用情况:" + buf);
			}
			throw e;
		}
		// Created only after a successful borrow, so failed attempts never enter the map; the
		// elapsed time logged on close is measured from here.
		StackTraceException ex = new StackTraceException();
		if (log.isDebugEnabled()) {
			log.debug(ex.getStackTraceInfo() + "申请连接成功");
		}
		// Keyed by the raw connection, so the wrapper's close, which holds the same reference, can
		// find and remove this entry.
		connectionMap.put(con, ex);
		// Each call returns a new wrapper around the borrowed connection.
		return new TopteaConnection(con);
	}
}
