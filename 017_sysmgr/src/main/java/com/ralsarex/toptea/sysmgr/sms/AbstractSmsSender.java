/*
 * Base for the protocol senders: every send overload narrows its input to SmsMessage and funnels
 * into the abstract array send, so a subclass supplies only that and getProtocol, which SmsSender
 * matches against its configured protocol. Subclass init methods use properties, so setProperties
 * must be called first.
 */
package com.ralsarex.toptea.sysmgr.sms;

import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.sysmgr.SendException;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractSmsSender {
	private static final int SMS_OPEN = 1;
	protected Log logger = LogFactory.getLog(getClass());
	protected Properties properties;// 短消息配置

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * 发送短信
	 * 
	 * @param message
	 */
	public void send(Message message) throws SendException {
		send((SmsMessage) message);
	}

	/**
	 * 发送短信
	 * 
	 * @param msges
	 */
	public void send(Message[] msges) throws SendException {
		SmsMessage[] smses = new SmsMessage[msges.length];
		// arraycopy type-checks each element, so any entry that is not an SmsMessage raises
		// ArrayStoreException.
		System.arraycopy(msges, 0, smses, 0, msges.length);
		send(smses);
	}

	public void send(SmsMessage msg) throws SendException {
		send(new SmsMessage[] { msg });
	}

	public abstract void send(SmsMessage[] msges) throws SendException;

	public abstract String getProtocol();
}
