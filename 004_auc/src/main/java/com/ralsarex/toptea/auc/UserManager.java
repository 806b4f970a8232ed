/*
 * Declares login and password change, and lookup of organizations, users (with paging), a user's
 * parent groups and a group's parent organization. It also has a getter and setter for an integer
 * expiry setting.
 */
package com.ralsarex.toptea.auc;

public interface UserManager
{
    String login(final String userId, final String password);
    
    String changePassword(final String userId, final String oldPassword, final String newPassword);
    
    Organization getOrganizationById(final String organizationId);
    
    Organization[] getAllOrganizations();
    
    User getUser(final String userId);
    
    User[] getUserList();
    
    User[] getUserList(final int start, final int count);
    
    Group[] getParentGroups(final String userId);
    
    Organization getParentOrganization(final Group group);
    
    int getExpirySetting();
    
    void setExpirySetting(final int expiry);
}
