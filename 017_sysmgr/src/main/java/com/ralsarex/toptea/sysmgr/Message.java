package com.ralsarex.toptea.sysmgr;

/**
 * 实现SMS短信等消息的抽象接口。
 * 本类是一个高度抽象的接口，可以用于实现任何消息实体。
 * 本接口的主要方法包括：
 *    获取消息接收者相关的方法 getTo 。
 *    获取消息正文相关的方法 getText 。
 *    获取消息类型的方法 getType 。
 */
public interface Message {

    /**
     * Senders pick messages by comparing getType with their own constant, as MailSender does with
     * MailMessage.TYPE.
     */
    void setText(String text);

    void setTo(String to);

    void setTo(String[] tos);
    
    String[] getTo();

    String getText();
    
    /**
     * 获取消息类型。
     * E-mail邮件：返回MailMessage.TYPE
     */
    String getType();
}
