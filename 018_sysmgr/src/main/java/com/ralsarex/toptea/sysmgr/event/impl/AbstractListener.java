/*
 * Gives every listener an id string that is set at construction and can be replaced later. The
 * event centers compare listeners by this id when checking for duplicates and in getListener.
 */
package com.ralsarex.toptea.sysmgr.event.impl;

import com.ralsarex.toptea.sysmgr.event.Listener;

/**
 * <p>
 * Title:抽象监听器
 * </p>
 */
public abstract class AbstractListener implements Listener
{
    // =====================================================================
    // Attributes
    // =====================================================================
    /**
     * 监听器的唯一标识
     */
    private String id;

    // =====================================================================
    // Constructors
    // =====================================================================

    /**
     * 构造方法
     */
    public AbstractListener()
    {
        // Built from the runtime class name, "@" and the identity hash in hex, so an instance of a
        // subclass carries the subclass name here.
        id = getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    // =====================================================================
    // Operations
    // =====================================================================

    /**
     * 得到ID
     * 
     * @return id
     */
    public String getId()
    {
        return id;
    }

    /**
     * 设置ID
     * 
     * @param _id
     *            id
     */
    public void setId(String _id)
    {
        // Changing the id after registration changes which duplicate checks and lookups match this
        // listener.
        this.id = _id;
    }
}
