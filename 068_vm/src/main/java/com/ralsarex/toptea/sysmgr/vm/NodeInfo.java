package com.ralsarex.toptea.sysmgr.vm;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user's custom node, one row of TF_TT_CUSTOM_NODE. A node without a path is a folder holding
 * its own child nodes; a node with a path stands for the config node at that dotted path, which
 * the view tree resolves once and keeps here (object, init).
 */
public class NodeInfo implements Serializable {
    /**
     * Stands for a path that no longer resolves in the config tree; shown as a leaf.
     */
    public static final Object DELETE_NODE = "(已删除)";

    private String id;
    private String parentId;
    private String userId;
    private String name;
    private String path;
    private ArrayList children = new ArrayList();
    private boolean init = false;
    private Object object;

    public NodeInfo(String id, String parentId, String userId, String name, String path) {
        this.id = id;
        this.parentId = parentId;
        this.userId = userId;
        this.name = name;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void addChild(NodeInfo child) {
        children.add(child);
    }

    public NodeInfo getChild(int index) {
        return (NodeInfo) children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * The view tree hands out a child with a path as the object it resolves to, so a child is
     * found either as itself or as its resolved object. -1 when it is neither.
     */
    public int getIndexOfChild(Object child) {
        for (int i = 0; i < children.size(); i++) {
            NodeInfo node = (NodeInfo) children.get(i);
            if (node == child || (node.getPath() != null && node.getObject() == child)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /** The label a tree shows. */
    public String toString() {
        return name;
    }
}
