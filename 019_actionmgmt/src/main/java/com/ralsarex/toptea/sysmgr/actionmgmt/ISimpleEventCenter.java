package com.ralsarex.toptea.sysmgr.actionmgmt;

/**
 * <p>说明：此接口是简单的事件中心的接口，用来传递触发器发送过来的消息
 */
public interface ISimpleEventCenter {
    /**
     * 发送消息给对应的ITrigger处理
     * @param message 触发器发送的消息
     */
    void sendMessage(ActionMessage message);
}
