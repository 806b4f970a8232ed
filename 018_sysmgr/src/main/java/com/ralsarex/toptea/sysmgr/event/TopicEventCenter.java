package com.ralsarex.toptea.sysmgr.event;

import java.util.EventObject;

/**
 * <p>
 * Title:描述分主题的事件中心
 * </p>
 */
public interface TopicEventCenter extends EventCenter
{
    // **********************************listener相关的部分***********************************

    /**
     * 增加监听器
     * 
     * @param topic
     *            话题ID
     * @param _listener
     *            监听器
     */
    void addListener(String topic, Listener _listener);

    /**
     * 增加监听器
     * 
     * @param topic
     *            话题ID
     * @param _listener
     *            监听器
     * @param allowDuplication
     *            是否允许重复
     */
    void addListener(String topic, Listener _listener, boolean allowDuplication);

    // ********************************event相关的部分***********************************
    /**
     * 发布事件
     * 
     * @param _topic
     *            主题
     * @param _event
     *            事件
     */
    void publishEvent(String _topic, EventObject _event);

    /**
     * 发布事件
     * 
     * @param _topic
     *            主题
     * @param _event
     *            事件
     * @param isolated
     *            是否被隔离
     */
    void publishEvent(String _topic, EventObject _event, boolean isolated);
}
