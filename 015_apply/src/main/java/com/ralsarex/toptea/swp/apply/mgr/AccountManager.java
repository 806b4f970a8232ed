/*
 * Declares lookups of a user's accounts, optionally by type, and of one account by ID.
 */
package com.ralsarex.toptea.swp.apply.mgr;

import com.ralsarex.toptea.swp.apply.Account;

public interface AccountManager {

    Account[] getUserAccounts(String user);

    Account[] getUserAccountsByType(String user, int accountType);

    Account getAccountsByIds(int id);

}
