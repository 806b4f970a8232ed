/*
 * Wraps one commons-mail HtmlEmail as a Message of type MAIL, and keeps the recipients, CC
 * addresses, text and subject in plain fields that the getters return. Each address is first
 * handed to the HtmlEmail and is recorded locally only if that succeeds. A rejected address is
 * logged and skipped. The htmlEmail field is package-visible, so MailSender can set the server,
 * credentials and sender on it and then send it.
 */
package com.ralsarex.toptea.sysmgr.mail;

import com.ralsarex.toptea.sysmgr.Message;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * 实现邮件消息抽象接口类。
 * Mail即Email电子邮件。
 * 本类基于Commons-mail包实现。每个MailMessage类对应一条待发送的邮件。
 * MailMessage类实现了Message接口，被MailSender类用来发送邮件消息。
 * 该类主要提供两个功能：创建邮件消息实体、添加附件。
 * 功能1通过构造方法实现，发送附件以及设置收件人和抄送到该收件人的邮件
 * 由功能2实现。
 */
public class MailMessage implements Message {
	
	static Log logger=LogFactory.getLog(MailMessage.class);
	
    public final static String ATTACHMENT = "attachment";

    public final static String INLINE = "inline";

    /**
     * getType returns this value, and MailSender.canHandle matches against it.
     */
    public final static String TYPE = "MAIL";

    /**
     * Stays null until an address is accepted, so getTo returns null for a message with no valid
     * recipient. Each accepted address adds one slot.
     */
    private String[] emails;

    private String[] cc;

    private String text;
    
    private String subject;

    /**
     * 对应Commons-mail包中的HtmlEmail类，用来真正封装待发送的Email邮件
     */
    HtmlEmail htmlEmail=new HtmlEmail();

    /**
     * 构造方法,完成邮件消息实体的创建，利用MailMessage，设定收件人、正文内容。
     * 
     * @param tos
     *            收件人地址数组
     * @param text
     *            待发送的邮件内容
     */
    public MailMessage(final String[] tos, final String text) {
        setTo(tos);
        setText(text);
        // The body uses the gb2312 charset, the same encoding EmailAttachment uses for file names.
        htmlEmail.setCharset("gb2312");
    }

    /**
     * 构造方法
     * 
     * @param emails
     *            收件人地址
     * @param names
     *            收件人姓名数组
     * @param text
     *            邮件内容
     */
    public MailMessage(final String[] emails, final String[] names,
            final String text) {
        setTo(emails, names);
        setText(text);
        htmlEmail.setCharset("gb2312");
    }

    public String getType() {
        return TYPE;
    }

    public void setText(final String text) {
        this.text = text;
        // If setHtmlMsg rejects the text, the exception is discarded. getText still returns that
        // text even though the HtmlEmail does not carry it.
        try{
        	htmlEmail.setHtmlMsg(text);
        }catch(EmailException ex){}
    }

    public void setTo(final String email, final String name) {
        setTo(new String[] { email }, new String[] { name });
    }

    /**
     * 设定多个收件人电子邮件信息,如果有一个邮箱发生有误,继续设置其它邮箱信息
     * 
     * @param emails
     *            收件人电子邮件地址数组
     * @param names
     *            收件人姓名数组
     */
    public void setTo(final String[] emails, final String[] names) {
        // names must be at least as long as emails, or this throws ArrayIndexOutOfBoundsException.
        // Each address is tried on its own, and a failure is logged with its index.
        for (int i = 0; i < emails.length; i++) {
			try {
				htmlEmail.addTo(emails[i], names[i]);
				// Addresses are appended, not replaced, so calling setTo again adds more
				// recipients.
				this.emails = append(this.emails, emails[i]);
			} catch (EmailException e) {
				logger.error("无效地址：\t" + i + "\t" + emails[i] +"\t" + names[i]  ,e);
			}
		}
    }

    public void setTo(final String email) {
        setTo(new String[] { email });
    }

    /**
     * 设定多个收件人
     * 
     * @param emails
     *            收件人电子邮件地址数组
     */
    public void setTo(final String[] emails) {
        // The first constructor uses this path. Invalid addresses are left out of getTo because
        // append runs only after addTo succeeds.
        for (int i = 0; i < emails.length; i++) {
			try {
				htmlEmail.addTo(emails[i]);
				this.emails = append(this.emails, emails[i]);
			} catch (EmailException e) {
				logger.error("无效地址：\t" + i + "\t" + emails[i] ,e);
			}
		}
    }
    
    /**
     * The subject is stored on both sides so that MailSender can check getSubject before sending.
     */
    public void setSubject(String subject){
    	this.htmlEmail.setSubject(subject);
    	this.subject=subject;
    }

    public void addCc(final String email, final String names) {
        addCc(new String[] { email }, new String[] { names });
    }

    /**
     * 设定邮件抄送(Cc)对象,比如抄送人等,可以指定多个,也可以是空数组,但不能是null
     * 
     * @param emails
     *            电子邮件地址数组
     * @param names
     *            抄送人姓名数组
     */
    public void addCc(final String[] emails, final String[] names) {
        // Same rules as setTo: the arrays must not be null, names must match emails in length, and
        // cc stays null until an address is accepted.
        for (int i = 0; i < emails.length; i++) {
			try {
				htmlEmail.addCc(emails[i], names[i]);
				cc = append(cc, emails[i]);
			} catch (EmailException e) {
				logger.error("无效地址：\t" + i + "\t" + emails[i] +"\t" + names[i]  ,e);
			}
		}
    }

    public void addCc(final String email) {
        addCc(new String[] { email });
    }

    /**
     * 设定邮件抄送对象,比如抄送人等,可以指定多个,也可以是空数组,但不能是null
     * 
     * @param emails
     *            电子邮件地址数组
     */
    public void addCc(final String[] emails) {
        for (int i = 0; i < emails.length; i++) {
			try {
				htmlEmail.addCc(emails[i]);
				cc = append(cc, emails[i]);
			} catch (EmailException e) {
				logger.error("无效地址：\t" + i + "\t" + emails[i] ,e);
			}
		}
    }

    /**
     * 设定邮件附件对象
     * 
     * @param attachment
     *            单一附件文件对象
     * @exception EmailException
     *                添加附件异常
     */
    public void attach(final EmailAttachment attachment) throws EmailException, UnsupportedEncodingException {
        attach(new EmailAttachment[] { attachment });
    }

    /**
     * 设定邮件附件对象
     * 
     * @param attachments
     *            附件表数组
     * @exception EmailException
     *                添加附件异常
     */
    public void attach(final EmailAttachment[] attachments)
            throws EmailException, UnsupportedEncodingException {
    	
    	// Attachments are added in array order. An EmailException ends the loop, and the
    	// attachments added before it stay attached. The name passed in is null if EmailAttachment
    	// could not encode it.
    	for (int i = 0; i < attachments.length; i++) {
 		    	
    	   	htmlEmail.attach(attachments[i].getFileAttachment(),
    				attachments[i].getName(), attachments[i].getDescription(),
    				attachments[i].getDisposition());
		}

    }

    /**
     * 设定邮件附件对象
     * 
     * @param attachments
     *            附件表
     * @exception EmailException
     *                添加附件异常
     */
    public void attach(final List attachments) throws EmailException, UnsupportedEncodingException {
        // Every list element must be an EmailAttachment, or toArray throws ArrayStoreException.
        EmailAttachment[] files = new EmailAttachment[attachments.size()];
        attachments.toArray(files);
        attach(files);
    }

    /**
     * Returns a new array one slot longer. Example: null plus "a" gives ["a"], then ["a"] plus "b"
     * gives ["a", "b"]. The input array is never changed.
     */
    private static String[] append(final String[] list, final String item) {
        if (list == null) {
            return new String[] { item };
        }
        String[] result = new String[list.length + 1];
        System.arraycopy(list, 0, result, 0, list.length);
        result[list.length] = item;
        return result;
    }

    /**
     * Returns the internal array itself, so changes a caller makes to it show here.
     */
    public String[] getTo() {
        return emails;
    }

    public String[] getCc() {
        return cc;
    }

    public String getText() {
        return text;
    }

	public String getSubject() {
		return subject;
	}    
    
}
