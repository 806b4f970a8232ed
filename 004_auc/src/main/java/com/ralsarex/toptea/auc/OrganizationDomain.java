/*
 * Declares the top level over organizations: listing and creating them, checking nodes, looking up
 * users, and login and password change, both of which return a String.
 */
package com.ralsarex.toptea.auc;

import java.util.List;

public interface OrganizationDomain
{
    Organization[] getOrganizations();
    
    boolean exist(final Object node);
    
    List getUserList();
    
    User getUser(final String userId);
    
    String login(final String userId, final String password);
    
    String changePassword(final String userId, final String oldPassword, final String newPassword);
    
    Organization createOrganization(final String name);
}
