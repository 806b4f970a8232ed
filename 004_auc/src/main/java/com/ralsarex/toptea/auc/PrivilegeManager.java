/*
 * Declares management of a role's privileges by id and domain name. It covers creating, updating
 * from string-form includes and excludes, removing, looking up and listing privileges, listing
 * domain names, resolving a SecurityDomain by name, and fetching a role's authorizations.
 */
package com.ralsarex.toptea.auc;

import java.util.List;

public interface PrivilegeManager
{
    AuthorizationInfo[] getAuthorizationList(final String roleId);
    
    PrivilegeInfo updatePrivilege(final String privilegeId, final String roleId, final String domainName, final String includes, final String excludes, final String operations);
    
    PrivilegeInfo createPrivilege(final String roleId, final String domainName);
    
    void removePrivilege(final String privilegeId);
    
    PrivilegeInfo getPrivilegeInfoById(final String roleId, final String privilegeId);
    
    String[] listDomainName();
    
    String[] listCreateDomainName(final String roleId);
    
    SecurityDomain getSecurityDomainByName(final String domainName);
    
    List listPrivileges(final String roleId);
    
    PrivilegeInfo findDomainPrivileges(final String roleId, final String domainName, final List privileges);
}
