/*
 * Declares read access to a group's id, name, parent id and two path forms.
 */
package com.ralsarex.toptea.auc;

public interface Group
{
    String getId();
    
    String getName();
    
    String getParentId();
    
    String getPath();
    
    String getNamePath();
}
