package com.ralsarex.toptea.sysmgr;

/**
 * 定义了消息发送器的抽象接口。
 * 本接口可以用于实现任何类型的消息发送器。
 * 本接口的主要声明方法有：
 *    判断发送器是否能发送某类消息的方法 canHandle 。
 *    发送某类消息的方法 send 。
 *    批量发送某类消息的方法 send 。
 */
public interface Sender {

    /**
     * 发送单个消息。
     * @param message 信息内容
     * @exception SendException 如果发送出现异常
     */
    void send(Message message) throws SendException;

    /**
     * 发送批量消息。
     * @param messages 信息的内容
     * @throws SendException 如果发送出现异常。
     */
    void send(Message[] messages) throws SendException;

    /**
     * 检测Message是否是本发送器能处理的类型。
     */
    boolean canHandle(Message message);

}
