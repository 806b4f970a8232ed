/*
 * Declares role, privilege and authorization management together with access checks and user
 * listings by privilege. The check methods take a user, a domain name, an optional path and one
 * operation character, and return an int of the same type as the CHK_ constants declared here.
 */
package com.ralsarex.toptea.auc;

import java.util.Collection;
import java.util.List;

public interface SecurityManager
{
    /**
     * Three distinct int values, 0, 1 and 2.
     */
    public static final int CHK_PASSLESS = 0;
    public static final int CHK_PASSED = 1;
    public static final int CHK_HPASSED = 2;
    
    RoleInfo createRole(final String name);
    
    RoleInfo createRole(final RoleInfo role);
    
    RoleInfo updateRole(final RoleInfo role);
    
    void removeRole(final String roleId);
    
    /**
     * Takes includes and excludes as arrays, whereas PrivilegeInfo can also carry them in joined
     * string form.
     */
    PrivilegeInfo addPrivilege(final String roleId, final String domainName, final String[] includes, final String[] excludes, final String operations);
    
    void updatePrivilege(final PrivilegeInfo privilege);
    
    void removePrivilege(final String privilegeId);
    
    AuthorizationInfo authorize(final String userId, final String roleId);
    
    void unauthorize(final String authorizationId);
    
    Collection listPrivileges(final String roleId);
    
    List listPrivilegesByDoMain(final String domainName);
    
    Collection listAuthorizations(final String userId);
    
    Collection listRoles();
    
    RoleInfo getRoleById(final String roleId);
    
    Collection listDomains();
    
    /**
     * The char operation has the same type as SecurityDomain.OP_ALL.
     */
    int check(final String userId, final String domainName, final char operation);
    
    int check(final String userId, final String domainName, final String path, final char operation);
    
    User[] listUserByPrivilieges(final String domainName, final String path);
    
    User[] listUserByPrivilieges(final String[] domainNames, final String path);
    
    Collection listAuthorizationsByRole(final String roleId);
}
