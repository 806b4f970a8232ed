/*
 * Reads and writes accounts in SWP_ADT_ACCOUNT and their user links in SWP_ADT_ACTUSER through a
 * JDBC connection supplied by the caller. Each method throws if that connection is null, and none
 * of them closes or commits it. createAccounts takes its first ID from getNextId and reuses the
 * same run of IDs for the link rows. Both lookups build Account objects through getAccountByRs,
 * and every statement and result set is closed in a finally block through BeanUtil.
 */
package com.ralsarex.toptea.swp.apply.dao;

import com.ralsarex.toptea.swp.apply.Account;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

public class AccountDAO {

    private Category logger = Category.getInstance(AccountDAO.class);

    /**
     * Inserts all accounts in one batch with consecutive IDs, then links each one to user in a
     * second batch. If the largest ID is 41 and three accounts are given, accounts 42, 43 and 44
     * are inserted, each with a link row to user. A null or empty array returns before any lock or
     * insert.
     */
    public void createAccounts(Connection conn, Account[] acts, String user)
	throws Exception {
	if (conn == null) {
	    throw new SQLException("Connection is null");
	}

	if (acts == null || acts.length == 0) {
	    return;
	}

	PreparedStatement ps = null;
	String sql = "INSERT INTO SWP_ADT_ACCOUNT"
		+ "(ID,NAME,TYPE,SYSTEM,USAGE,STATUS,CREATEDATE,MODIFYDATE,AVAILDATE,INFO,PWD) "
		+ "VALUES(?,?,?,?,?,?,?,?,?,?,?)";

	try {
	    // Locks the row of the largest ID until the caller ends the transaction, so a concurrent
	    // caller reads its next ID only after this one commits.
	    ps = conn.prepareStatement("SELECT ID FROM SWP_ADT_ACCOUNT"
		    + " WHERE ID = (SELECT MAX(ID) FROM SWP_ADT_ACCOUNT) FOR UPDATE");
	    ps.execute();
	    ps.close();
	    ps = conn.prepareStatement(sql);
	    // Read after the lock so the run starts past the locked maximum; id keeps the first value
	    // so the link loop can walk the same IDs.
	    int id = getNextId(conn);
	    int nextId = id;
	    for (int i = 0; i < acts.length; i++) {
		Account account = acts[i];
		if (logger.isDebugEnabled()) {
		    logger.debug("-------Save Account " + account.getName()
			    + "---------");
		    logger.debug("nextId : " + nextId);
		}

		ps.setInt(1, nextId++);
		ps.setString(2, account.getName());
		ps.setInt(3, account.getType());
		ps.setString(4, account.getSystem());
		ps.setString(5, account.getUsage());
		ps.setInt(6, account.getStatus());
		// A null date is bound as SQL NULL; any other date is rebuilt as a java.sql.Date from its
		// millisecond value.
		if (account.getCreateDate() != null) {
		    ps.setDate(7, new Date(account.getCreateDate()
			    .getTime()));
		} else {
		    ps.setDate(7, null);
		}
		if (account.getModifyDate() != null) {
		    ps.setDate(8, new Date(account.getModifyDate()
			    .getTime()));
		} else {
		    ps.setDate(8, null);
		}
		if (account.getAvailDate() != null) {
		    ps.setDate(9, new Date(account.getAvailDate()
			    .getTime()));
		} else {
		    ps.setDate(9, null);
		}
		ps.setString(10, account.getInfo());
		ps.setString(11, account.getPwd());
		ps.addBatch();
	    }
	    ps.executeBatch();
	    ps.close();

	    sql = "INSERT INTO SWP_ADT_ACTUSER(ACTID,ACTUSER) "
		    + "VALUES(?,?)";
	    ps = conn.prepareStatement(sql);
	    logger
		    .debug("-----------------------------------user : "
			    + user);
	    // Walks the IDs in the same order as the insert loop, so the ith link row points to the
	    // ith account.
	    for (int i = 0; i < acts.length; i++) {
		ps.setInt(1, id++);
		ps.setString(2, user);
		ps.addBatch();
	    }
	    ps.executeBatch();
	} catch (Exception e) {
	    throw e;
	} finally {
	    BeanUtil.closeResource(ps);
	}
    }

    /**
     * Lets the database stamp MODIFYDATE with SYSDATE. An id of -1, or a null or empty usage,
     * leaves the row untouched.
     */
    public void setAccountUsage(Connection conn, int id, String usage)
	throws Exception {

	if (conn == null) {
	    throw new SQLException("Connection is null");
	}

	if (id == -1) {
	    return;
	}

	if (usage == null || usage.length() == 0) {
	    return;
	}

	PreparedStatement ps = null;
	String sql = "UPDATE SWP_ADT_ACCOUNT SET USAGE=?,MODIFYDATE=SYSDATE WHERE ID=?";

	try {
	    ps = conn.prepareStatement(sql);
	    ps.setString(1, usage);
	    ps.setInt(2, id);
	    ps.executeUpdate();
	} catch (Exception e) {
	    throw e;
	} finally {
	    BeanUtil.closeResource(ps);
	}
    }

    /**
     * Removes the link rows for every id before removing the account rows they point to, each in
     * its own batch.
     */
    public void deleteAccounts(Connection conn, int[] ids) throws Exception {

	if (conn == null) {
	    throw new SQLException("Connection is null");
	}

	if (ids == null || ids.length == 0) {
	    return;
	}

	PreparedStatement ps = null;

	try {
	    String sql = "DELETE FROM SWP_ADT_ACTUSER WHERE ACTID =?";
	    ps = conn.prepareStatement(sql);
	    for (int i = 0; i < ids.length; i++) {
		ps.setInt(1, ids[i]);
		ps.addBatch();
	    }
	    ps.executeBatch();
	    ps.close();

	    sql = "DELETE FROM SWP_ADT_ACCOUNT WHERE ID =?";
	    ps = conn.prepareStatement(sql);
	    for (int i = 0; i < ids.length; i++) {
		ps.setInt(1, ids[i]);
		ps.addBatch();
	    }
	    ps.executeBatch();
	} catch (Exception e) {
	    throw e;
	} finally {
	    BeanUtil.closeResource(ps);
	}
    }

    /**
     * Returns one more than the largest stored ID. On an empty table MAX yields NULL, which getInt
     * reads as 0, so the result is 1; a stored maximum of -1 would also give 0 and is likewise
     * turned into 1.
     */
    public int getNextId(Connection conn) throws Exception {
	if (conn == null) {
	    throw new SQLException("Connection is null");
	}

	String sql = "SELECT MAX(ID) AS ID FROM SWP_ADT_ACCOUNT";

	PreparedStatement ps = null;
	ResultSet rs = null;

	try {
	    ps = conn.prepareStatement(sql);
	    rs = ps.executeQuery();

	    if (rs.next()) {
		int id = rs.getInt("ID") + 1;
		if (id == 0) {
		    id = 1;
		}
		return id;
	    } else {
		return 1;
	    }
	} catch (Exception e) {
	    throw e;
	} finally {
	    BeanUtil.closeResource(rs, ps);
	}
    }

    /**
     * Returns null without querying when id is zero or negative, and also returns null when no row
     * has that ID.
     */
    public Account getAccountById(Connection conn, int id) throws Exception {

	if (conn == null) {
	    throw new SQLException("Connection is null");
	}

	if (id <= 0) {
	    return null;
	}

	PreparedStatement ps = null;
	ResultSet rs = null;

	try {
	    String sql = "SELECT * FROM SWP_ADT_ACCOUNT WHERE ID = ?";
	    ps = conn.prepareStatement(sql);
	    ps.setInt(1, id);
	    rs = ps.executeQuery();

	    if (rs.next()) {
		return getAccountByRs(rs);
	    }
	} catch (Exception e) {
	    throw e;
	} finally {
	    BeanUtil.closeResource(rs, ps);
	}

	return null;
    }

    /**
     * A type of -1 matches every type, and any other type is appended to the filter as an integer
     * literal. Returns an empty list when nothing matches and null for a null or empty user.
     */
    public List getAccountsByUser(Connection conn, int type, String user)
	    throws Exception {
	if (conn == null) {
	    throw new SQLException("Connection is null");
	}

	if (user == null || user.length() == 0) {
	    return null;
	}

	PreparedStatement ps = null;
	ResultSet rs = null;

	try {
	    String sql = "SELECT T.* FROM SWP_ADT_ACCOUNT T,SWP_ADT_ACTUSER U WHERE T.ID = U.ACTID AND U.ACTUSER = ?";
	    if (type != -1) {
		sql = sql + " AND T.TYPE = " + type;
	    }
	    ps = conn.prepareStatement(sql);
	    ps.setString(1, user);
	    rs = ps.executeQuery();

	    List list = new ArrayList();
	    while (rs.next()) {
		Account act = getAccountByRs(rs);
		list.add(act);
	    }

	    return list;
	} catch (Exception e) {
	    throw e;
	} finally {
	    BeanUtil.closeResource(rs, ps);
	}
    }

    /**
     * Maps the row under the cursor, so the caller must call next first; SQL NULL in an integer
     * column comes back as 0.
     */
    private Account getAccountByRs(ResultSet rs) throws Exception {
	if (rs == null) {
	    return null;
	}

	Account act = new Account();
	act.setId(rs.getInt("ID"));
	act.setName(rs.getString("NAME"));
	act.setType(rs.getInt("TYPE"));
	act.setSystem(rs.getString("SYSTEM"));
	act.setUsage(rs.getString("USAGE"));
	act.setStatus(rs.getInt("STATUS"));
	act.setCreateDate(rs.getDate("CREATEDATE"));
	act.setModifyDate(rs.getDate("MODIFYDATE"));
	act.setAvailDate(rs.getDate("AVAILDATE"));
	act.setInfo(rs.getString("INFO"));
	act.setPwd(rs.getString("PWD"));

	return act;
    }
}
