/*
 * Declares per-user lookup of a view tree model, plus adding and removing custom nodes, each
 * reporting success as a boolean.
 */
package com.ralsarex.toptea.sysmgr.vm;

public interface ViewTreeManager {
    ViewTreeModel getModel(String userId);
    boolean addNode(NodeInfo nodeInfo);
    boolean removeNode(String nodeId);
}
