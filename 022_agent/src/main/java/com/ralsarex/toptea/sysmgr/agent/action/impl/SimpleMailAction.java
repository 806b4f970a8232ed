package com.ralsarex.toptea.sysmgr.agent.action.impl;

import com.ralsarex.toptea.sysmgr.agent.ExecutionContext;
import com.ralsarex.toptea.sysmgr.agent.action.Action;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Extends the Spring sender, so send() uses the mail settings configured on this same object.
 */
public class SimpleMailAction extends JavaMailSenderImpl implements Action
{
	private ExecutionContext context;

	public void execute()
	{
		String from = context.getParameter("from");
		String replyTo = context.getParameter("replyTo");
		// to carries exactly one address; cc and bcc carry at most one; each is wrapped in a one-element array.
		String[] to = new String[]{context.getParameter("to")};
		String[] cc = context.getParameter("cc") != null ? new String[]{context.getParameter("cc")} : null;
		String[] bcc = context.getParameter("bcc") != null ? new String[]{context.getParameter("bcc")} : null;
		String subject = context.getParameter("subject");
		String text = context.getParameter("text");
		
		// The action is created bare, so the mail server comes with its parameters.
		setHost(context.getParameter("host"));
		if (context.getParameter("port") != null)
			setPort(Integer.parseInt(context.getParameter("port")));
		SimpleMailMessage message = new SimpleMailMessage();
		message.setFrom(from);
		message.setReplyTo(replyTo);
		message.setTo(to);
		message.setCc(cc);
		message.setBcc(bcc);
		message.setSubject(subject);
		message.setText(text);
		// Any sending failure surfaces as Spring's unchecked MailException to whoever calls
		// execute().
		send(message);
	}
	
	public void setContext(ExecutionContext context)
	{
		this.context = context;
	}

	public ExecutionContext getContext()
	{
		return context;
	}
}
