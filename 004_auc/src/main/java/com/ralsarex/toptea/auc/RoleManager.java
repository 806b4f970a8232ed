/*
 * Declares listing, lookup, creation and deletion of roles, the roles a user holds, and a role's
 * authorizations.
 */
package com.ralsarex.toptea.auc;

public interface RoleManager
{
    RoleInfo[] getRoleList();
    
    RoleInfo[] getUserRoles(final String userId);
    
    AuthorizationInfo[] getAuthorizationList(final String roleId);
    
    RoleInfo getRoleById(final String roleId);
    
    RoleInfo createRole(final String name);
    
    void deleteRole(final String roleId);
}
