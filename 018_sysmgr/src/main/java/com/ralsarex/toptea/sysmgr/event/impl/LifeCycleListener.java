/*
 * Counts down a lifetime on each willDestroy call and reports true once the counter reaches zero;
 * resetCounter restores the default.
 */
package com.ralsarex.toptea.sysmgr.event.impl;

import com.ralsarex.toptea.sysmgr.event.LifeCycle;
import com.ralsarex.toptea.sysmgr.event.Listener;

/**
 * <p>
 * Title:精简的事件侦听器
 * </p>
 * <p>
 * Description:用变量模拟生命周期
 * </p>
 */
public abstract class LifeCycleListener extends AbstractListener implements Listener, LifeCycle
{
    protected final static int DEFAULT_COUNTER = 10;
    
    protected int counter = DEFAULT_COUNTER;

    public boolean willDestroy()
    {
        // Starting from 10, the tenth call brings the counter to 0 and returns true. Later calls
        // keep decrementing below zero and keep returning true.
        if(--counter <= 0)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * resetCounter：重置计数变量为默认值
     *
     */
    public void resetCounter()
    {
        this.counter = DEFAULT_COUNTER;
    }
}
