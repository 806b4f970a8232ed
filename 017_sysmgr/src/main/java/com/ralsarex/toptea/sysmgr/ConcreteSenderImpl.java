/*
 * Routes messages to the configured senders by asking each sender's canHandle. A single message
 * goes to every sender that accepts it. In a batch, each message goes only to the first sender
 * that accepts it, and each sender then gets its whole group in one call. The create methods build
 * message objects for callers.
 */
package com.ralsarex.toptea.sysmgr;

import com.ralsarex.toptea.sysmgr.mail.MailMessage;
import com.ralsarex.toptea.sysmgr.sms.SmsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 消息发送器类。
 * 该类实现了SMS短信息与E-mail邮件的自动路由功能。
 * 该类的功能主要包括：
 * 1.分别创建Sms短信与E-mail邮件的消息实体；
 * 2.实现路由功能，利用Sender类的canHandle方法进行匹配；
 * 3.将消息路由到合适的Sender类。
 */
public class ConcreteSenderImpl implements ConcreteSender {
    
	/**
	 * Each element must be a Sender, or the casts below throw ClassCastException. setSenders keeps
	 * the caller's list itself, so later changes to that list change the routing.
	 */
	private List senders = new ArrayList();

    /**
     * 装配方法，设置消息发送器列表。
     */
    public void setSenders(List senders) {
        this.senders = senders;
    }

    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.ConcreteSender#send(com.ralsarex.toptea.sysmgr.Message)
     */
    public void send(Message message) throws SendException {
        // A message can be sent by several senders, or by none if no sender accepts it, and then
        // it is dropped without notice. A SendException stops the loop, so later senders are
        // skipped.
        for (Iterator iter = senders.iterator(); iter.hasNext();) {
            Sender sender = (Sender) iter.next();
            if (sender.canHandle(message)) {
                sender.send(message);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.ConcreteSender#send(com.ralsarex.toptea.sysmgr.Message[])
     */
    public void send(Message[] messages) throws SendException {
        // Maps each sender to the messages routed to it, so that each sender is called once. Keys
        // depend on the senders' equals and hashCode.
        Map typedMessages = new HashMap();
        for (int i = 0; i < messages.length; i++) {
            Message message = messages[i];
            for (Iterator iter = senders.iterator(); iter.hasNext();) {
                Sender sender = (Sender) iter.next();
                if (sender.canHandle(message)) {
                    List msgs;
                    if (typedMessages.containsKey(sender)) {
                        msgs = (List) typedMessages.get(sender);
                    } else {
                        msgs = new ArrayList();
                        typedMessages.put(sender, msgs);
                    }

                    msgs.add(message);

                    // Only the first matching sender in list order gets the message. Example: with
                    // senders [mail, sms] and messages [m1, s1, m2], mail gets [m1, m2] and sms
                    // gets [s1].
                    break;
                }
            }
        }

        // Senders are called in HashMap key order, not list order. If one throws, the senders not
        // yet called send nothing.
        for (Iterator iter = typedMessages.keySet().iterator(); iter.hasNext();) {
            Sender sender = (Sender) iter.next();
            List msgs = (List) typedMessages.get(sender);
            Message[] tmsgs = new Message[msgs.size()];
            sender.send((Message[]) msgs.toArray(tmsgs));
        }
    }

	public SmsMessage createSmsMessage(String[] tos, String text) {
		return new SmsMessage(tos,text);
	}

	public MailMessage createMailMessage(String[] tos, String text) {
		return new MailMessage(tos,text);
	}

	/**
	 * The single-recipient variants wrap the address in a one-element array and reuse the array
	 * factories.
	 */
	public SmsMessage createSmsMessage(String to, String text) {
		return createSmsMessage(new String[]{to},text);
	}

	public MailMessage createMailMessage(String to, String text) {
		return createMailMessage(new String[]{to},text);
	}
}
