/*
 * Adapts one JDBC Connection to the javax.transaction.UserTransaction interface, so code written
 * against that interface can group work on that connection. Call begin first; commit and rollback
 * then pass straight to the connection. Any exception from these three calls comes back as a
 * SystemException that carries only the original message text.
 */
package com.ralsarex.toptea.swp.apply.util;

import java.sql.Connection;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

public class UserTransaction implements javax.transaction.UserTransaction {

	private Connection con = null;

	/**
	 * The connection is kept by reference, and every method acts on it directly; nothing here
	 * closes it.
	 */
	public UserTransaction(Connection con) {
		this.con = con;
	}

	public void begin() throws NotSupportedException, SystemException {
		try {
			// Turning auto-commit off makes later statements wait for commit or rollback; nothing
			// here turns it back on, so the connection stays in manual mode.
			con.setAutoCommit(false);
		} catch (Exception ex) {
			throw new SystemException("SQLException:" + ex.getMessage());
		}

	}

	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException,
			IllegalStateException, SystemException {
		try {
			con.commit();
		} catch (Exception ex) {
			throw new SystemException("SQLException:" + ex.getMessage());
		}

	}

	public void rollback() throws IllegalStateException, SecurityException,
			SystemException {
		try {
			this.con.rollback();
		} catch (Exception ex) {
			throw new SystemException("SQLException:" + ex.getMessage());
		}
	}

	public void setRollbackOnly() throws IllegalStateException,
			SystemException {

	}

	public int getStatus() throws SystemException {
		return 0;
	}

	public void setTransactionTimeout(int seconds) throws SystemException {
	}

}
