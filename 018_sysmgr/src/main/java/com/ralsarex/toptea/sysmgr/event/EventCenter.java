package com.ralsarex.toptea.sysmgr.event;

import java.util.Enumeration;
import java.util.EventObject;

/**
 * <p>
 * Title:event事件处理中心接口
 * </p>
 * <p>
 * Description:提供异步和同步的事件处理机制
 * </p>
 */
public interface EventCenter
{
    // **********************************listener相关的部分***********************************

    /**
     * 增加监听器，默认不允许重复的监听器
     * 
     * @param _listener
     *            _listener
     */
    void addListener(Listener _listener);

    /**
     * 增加监听器
     * 
     * @param _listener
     *            监听器
     * @param allowDuplication
     *            是否允许重复
     */
    void addListener(Listener _listener, boolean allowDuplication);

    /**
     * 移除监听器
     * 
     * @param _listener
     *            监听器
     */
    void removeListener(Listener _listener);

    /**
     * 获取全部的监听器
     * 
     * @return 监听器枚举
     */
    Enumeration listeners();

    // ********************************event相关的部分**********************************
    /**
     * 发布事件
     * 
     * @param event
     *            事件
     */
    void publishEvent(EventObject event);

    /**
     * 发布事件
     * 
     * @param event
     *            事件
     * @param isolated
     *            是否被隔离
     */
    void publishEvent(EventObject event, boolean isolated);

    // *******************************other相关的部分***********************************
    /**
     * 得到指定的listener
     * 
     * @param listenerId
     *            listenerId
     * @return 寻找到的Listener，如果没有找到的话，返回null
     */
    Listener getListener(String listenerId);
}
