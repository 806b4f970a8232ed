/*
 * Adapts one JDBC Connection to the UserTransaction interface: begin turns off auto-commit, and
 * commit and rollback call the connection directly. Any exception from the connection is rethrown
 * as a SystemException whose message is "SQLException:" followed by the original message, without
 * the cause attached. setRollbackOnly and setTransactionTimeout do nothing, and getStatus always
 * returns 0, which javax.transaction.Status defines as STATUS_ACTIVE.
 */
package com.ralsarex.toptea.sysmgr.topo;

import java.sql.Connection;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * UserTransaction backed by a single JDBC connection.
 *
 */
public class JessUserTransaction implements UserTransaction {

	private Connection con = null;

	public JessUserTransaction(Connection con) {
		this.con = con;
	}

	public void begin() throws NotSupportedException, SystemException {
		try {
			// Auto-commit is never switched back on after commit or rollback, so the connection
			// stays in manual mode for later work.
			con.setAutoCommit(false);
		}
		catch (Exception ex) {
			throw new SystemException(new StringBuffer().append("SQLException:").
			                          append(ex.getMessage()).toString());
		}
	}

	public void commit() throws RollbackException, HeuristicMixedException,
		HeuristicRollbackException, SecurityException, IllegalStateException,
		SystemException {
		try {
			con.commit();
		}
		catch (Exception ex) {
			throw new SystemException(new StringBuffer().append("SQLException:").
			                          append(ex.getMessage()).toString());
		}
	}

	public void rollback() throws IllegalStateException, SecurityException,
		SystemException {
		try {
			con.rollback();
		}
		catch (Exception ex) {
			throw new SystemException(new StringBuffer().append("SQLException:").
			                          append(ex.getMessage()).toString());
		}
	}

	public void setRollbackOnly() throws IllegalStateException,
		SystemException {

	}

	public int getStatus() throws SystemException {
		return 0;
	}

	public void setTransactionTimeout(int arg0) throws SystemException {

	}
}
