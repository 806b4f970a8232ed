package com.ralsarex.toptea.sysmgr.event;

/**
 * <p>
 * Title:生命周期接口
 * </p>
 */
public interface LifeCycle
{
    /**
     * 当计数超过一定值时，则返回true
     * 
     * @return 是否将销毁
     */
    public boolean willDestroy();
}
