/*
 * Serves account lookups by opening a connection from the injected DataSource for each call,
 * delegating to an AccountDAO, and closing the connection afterwards. Exceptions thrown during a
 * lookup are logged and returned as null. setDataSource must be called before any lookup.
 */
package com.ralsarex.toptea.swp.apply.mgr;

import com.ralsarex.toptea.swp.apply.Account;
import com.ralsarex.toptea.swp.apply.dao.AccountDAO;
import com.ralsarex.toptea.util.BeanUtil;

import java.sql.Connection;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Category;

public class AccountManagerImpl implements AccountManager {

    private Category logger = Category.getInstance(ApplyManager.class);

    private DataSource dataSource;

    private AccountDAO accountDAO = new AccountDAO();

    /**
     * A type of -1 tells the DAO to skip the type filter.
     */
    public Account[] getUserAccounts(String user) {
	return getUserAccountsByType(user, -1);
    }

    /**
     * Returns null, not an empty array, when nothing matches or when the lookup fails.
     */
    public Account[] getUserAccountsByType(String user, int accountType) {
	Connection conn = null;
	try {
	    conn = dataSource.getConnection();
	    List list = accountDAO.getAccountsByUser(conn, accountType, user);
	    Account[] acts = null;
	    if (list.size() > 0) {
		acts = new Account[list.size()];
		list.toArray(acts);
	    }
	    return acts;

	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	} finally {
	    BeanUtil.closeResource(conn);
	}

	return null;
    }

    /**
     * Returns null for an ID of zero or less, for an ID that is not found, and on failure.
     */
    public Account getAccountsByIds(int id) {
	Connection conn = null;
	try {
	    conn = dataSource.getConnection();
	    return accountDAO.getAccountById(conn, id);
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	} finally {
	    BeanUtil.closeResource(conn);
	}
	return null;
    }

    public DataSource getDataSource() {
	return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
	this.dataSource = dataSource;
    }
}
