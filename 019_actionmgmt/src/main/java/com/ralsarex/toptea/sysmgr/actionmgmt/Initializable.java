package com.ralsarex.toptea.sysmgr.actionmgmt;

/**
 * <p>说明：此接口声明用户初始化和销毁函数，用来初始化用户在本地使用的资源
 */
public interface Initializable {
    /**
     * 用户初始化函数
     */
    void init();
    
    /**
     * 用户销毁函数
     */
    void destroy();
}
