/*
 * Sends MailMessage objects over SMTP. Before calling send, it copies its own host, port,
 * credentials, sender address and default subject onto each message's HtmlEmail. canHandle accepts
 * any message of type MAIL, so a ConcreteSenderImpl can route mail here. main builds and sends one
 * trial message straight through HtmlEmail, using none of these fields.
 */
package com.ralsarex.toptea.sysmgr.mail;

import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.sysmgr.SendException;
import com.ralsarex.toptea.sysmgr.Sender;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.mail.EmailException;
import org.apache.log4j.Category;

/**
 * 邮件发送器。
 * 该发送器的主要功能是将生成的Email邮件进行发送。
 * 目前的发送器主要接口调用Commons-mail开源包中的接口，继而实现邮件发送功能。
 * 另外该类实现了Sender接口，可以被装配到ConcreteSenderImpl类的发送器列表中。
 * MailSender类中主要包括如下属性：host、port、from、addresser、user、password。
 */
public class MailSender implements Sender {
    
	/**
     * SMTP服务器地址。
     */
	private String host;
	/**
	 * port设置邮箱服务器服务端口。
	 */
	private int port;
	/**
	 * 指定的发件箱地址，与用来指定邮箱<FROM ,ADDRESSER>。
	 * ADDRESSER为发件箱所有者，图形邮箱界面上的发件箱图标后面所显示的名称。
	 */
	private String from;
	/**
	 * The display name passed with from to setFrom.
	 */
	private String addresser;
	
	/**
	 * 邮箱用户名，与密码共同作用用来验证指定的发件箱。
	 */
	private String user;
	private String password;
	
    /**
     * A default that is used only for messages whose own subject is null or empty.
     */
    private String subject;
    
    private Category logger=Category.getInstance(getClass());
    
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    public String getSubject(){
    	return subject;
    }
    
    public String getAddresser() {
        return addresser;
    }

    public void setAddresser(String addresser) {
        this.addresser = addresser;
    }

    /**
     * A single message takes the batch path as a one-element array.
     */
    public void send(Message message) throws SendException {
        send(new Message[]{message});
    }

    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.Sender#send(com.ralsarex.toptea.sysmgr.Message[])
     */
    public void send(Message[] messages) throws SendException {
    	
        // One try covers the whole loop, so the first EmailException stops the batch. Messages
        // before it have already gone out, and the error reaches the caller wrapped in a
        // SendException.
        try{
        	for (int i = 0; i < messages.length; i++) {
        		// Every element must be a MailMessage. Any object whose getType returns MAIL
        		// passes canHandle, but it still fails this cast unless it is a MailMessage.
        		MailMessage msg=(MailMessage)messages[i];
        		// Example: a subject of "" is replaced by this sender's subject, while "Hi" is
        		// kept. The fallback is written into the message and stays there after sending.
        		if(msg.getSubject()==null||msg.getSubject().length()==0)
            	   msg.setSubject(subject);
        		// These settings overwrite whatever was set on the message's HtmlEmail before,
        		// each time the message is sent.
        		msg.htmlEmail.setHostName(host);
               	msg.htmlEmail.setSmtpPort(port);
           		msg.htmlEmail.setAuthentication(user,password);
           		msg.htmlEmail.setFrom(from,addresser);
           		// HtmlEmail.send returns the sent message's id, and that id is what gets logged.
           		logger.error(msg.htmlEmail.send());
        		
        	}
        }catch(EmailException ex){
        	throw new SendException("发送邮件失败",ex);
        }
    }

    /* (non-Javadoc)
     * @see com.ralsarex.toptea.sysmgr.Sender#canHandle(com.ralsarex.toptea.sysmgr.Message)
     */
    public boolean canHandle(Message message) {
        // getType must not return null, or this throws NullPointerException.
        if(message.getType().equals(MailMessage.TYPE)){
            return true;    
        }         
        return false;
    }

	/**
	 * A manual trial that sets a CC, a subject, an attachment, the server and the sender directly
	 * on one message's HtmlEmail. The attachment reads the stream into memory when it is
	 * constructed, and finally closes the file even if sending fails.
	 */
	public static void main(String[] args) throws EmailException, IOException {
		FileInputStream in=new FileInputStream("c:/cmd.txt");
		try{
		MailMessage message=new MailMessage(new String[]{"user@mail.example"},"[toptea]邮件测试");
		message.addCc("user@mail.example");
		message.setSubject("[toptea]邮件测试[toptea]邮件测试[toptea]邮件测试[toptea]邮件测试");
		message.htmlEmail.setHostName("203.0.113.10");
		message.htmlEmail.setAuthentication("mailuser","<PASSWORD>");
		EmailAttachment file=new EmailAttachment(in,null,"测试附件测试附件测试附件测试附件测试附件测.txt","xxxxxxx",MailMessage.ATTACHMENT);
		message.htmlEmail.setSmtpPort(25);
		message.attach(file);		
		message.htmlEmail.setFrom("sender@mail.example");	
        String s=message.htmlEmail.send();
        System.out.println(s);
		}finally{
			in.close();
		}
        	
	}
}
