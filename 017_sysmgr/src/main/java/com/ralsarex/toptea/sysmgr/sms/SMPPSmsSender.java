/*
 * Sends SMS over SMPP through SMPPTools, whose init loads connection and address settings from the
 * inherited properties, so init must run before send.
 */
package com.ralsarex.toptea.sysmgr.sms;

import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.sysmgr.SendException;

public class SMPPSmsSender extends AbstractSmsSender {
	private static final String PROTOCOL_SMPP = "SMPP";
	private SMPPTools sender;

	public void init() {
		sender = new SMPPTools(properties);
		sender.init();
	}

	public void destroy() {
		sender.destroy();
	}

	/**
	 * Each message passes its whole recipient array, which SMPPTools submits one address at a
	 * time; one connect and one disconnect cover the whole batch.
	 */
	public synchronized void send(SmsMessage[] msges) throws SendException {
		try {
			sender.connect();
			for (int i = 0; i < msges.length; i++) {
				Message sms = msges[i];
				sender.sendMessage(sms.getTo(), sms.getText());
			}
		} catch (SmsException e) {
			throw new SendException("发送短消息出错", e);
		} finally {
			try {
				sender.disconnect();
			} catch (SmsException e) {
				logger.error("关闭连接出错", e);
			}
		}
	}

	public String getProtocol() {
		return PROTOCOL_SMPP;
	}
}
