/*
 * Declares one organization as a Swing TreeModel, so it can be walked through the standard tree
 * methods. On top of that it manages users, group membership and groups by id, with paged variants
 * of the user lists.
 */
package com.ralsarex.toptea.auc;

import javax.swing.tree.TreeModel;

public interface Organization extends TreeModel
{
    String getId();
    
    String getName();
    
    /**
     * Takes a plain Object because TreeModel types its nodes as Object.
     */
    boolean exist(final Object node);
    
    Group getParent(final Object node);
    
    void addUser(final Group group, final User user);
    
    void removeUser(final Group group, final User user);
    
    void createUser(final User user);
    
    void deleteUser(final String userId);
    
    void updateUser(final User user);
    
    User[] getUserList();
    
    /**
     * Paged variant, where start and count select a slice of the user list.
     */
    User[] getUserList(final int start, final int count);
    
    Group[] getGroupList();
    
    User[] getGroupUser(final String groupId);
    
    User[] getGroupUser(final String groupId, final int start, final int count);
    
    Group getGroup(final String groupId);
    
    Group[] getGroupByUserId(final String userId);
    
    Group create(final Group parent, final String name);
    
    void deleteGroup(final String groupId);
    
    void updateGroupName(final String groupId, final String name);
}
