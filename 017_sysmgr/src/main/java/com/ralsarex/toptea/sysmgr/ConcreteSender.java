/*
 * Declares how callers send one message or a batch, and how they build SMS or mail messages for
 * one or several recipients from plain text.
 */
package com.ralsarex.toptea.sysmgr;

import com.ralsarex.toptea.sysmgr.mail.MailMessage;
import com.ralsarex.toptea.sysmgr.sms.SmsMessage;

public interface ConcreteSender {
    
	public void send(Message message) throws SendException;

    public void send(Message[] messages) throws SendException;

    public SmsMessage createSmsMessage(String to,String text);
    public SmsMessage createSmsMessage(String[] tos,String text);

    public MailMessage createMailMessage(String to,String text);
    public MailMessage createMailMessage(String[] tos,String text);
}
