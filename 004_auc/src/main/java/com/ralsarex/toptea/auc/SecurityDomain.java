/*
 * Declares a named security domain that exposes a tree model, its operation codes and names, and
 * path lookups for tree nodes.
 */
package com.ralsarex.toptea.auc;

import javax.swing.tree.TreeModel;

public interface SecurityDomain
{
    public static final char OP_ALL = '*';
    
    String getName();
    
    TreeModel getTreeModel();
    
    String operations();
    
    String[] operationNames();
    
    String getPath(final Object node);
    
    String getNamingPath(final String path);
}
