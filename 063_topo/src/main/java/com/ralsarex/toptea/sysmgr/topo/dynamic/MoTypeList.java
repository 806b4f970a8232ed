/*
 * Holds the managed objects of one type under that type's id and display name, as
 * DynamicTopo.getClassVector fills it.
 */
package com.ralsarex.toptea.sysmgr.topo.dynamic;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;

import java.util.Vector;

/**
 * 分类列表管理类
 */
public class MoTypeList {
    private String typename = "";
    private String typeid = "";
    private Vector vector = new Vector();

    public void setTypeName(String name) {
        this.typename = name;
    }

    public String getTypeName() {
        return this.typename;
    }

    public void setTypeId(String id) {
        this.typeid = id;
    }

    public String getTypeId() {
        return this.typeid;
    }

    public void add(MoInfo mi) {
        this.vector.add(mi);
    }

    public void remove(MoInfo mi) {
        this.vector.remove(mi);
    }

    /**
     * Returns the internal vector itself, so changes made through it change the group.
     */
    public Vector getVector() {
        return this.vector;
    }
}
