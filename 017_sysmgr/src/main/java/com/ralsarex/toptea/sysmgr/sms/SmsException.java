/*
 * Raised by SMPPTools on connection and submit failures, which the senders wrap in SendException;
 * every constructor delegates unchanged to BusinessException.
 */
package com.ralsarex.toptea.sysmgr.sms;

import com.ralsarex.toptea.exception.BusinessException;

/**
 * 短信异常
 */
public class SmsException extends BusinessException {

	public SmsException() {
		super();
	}

	public SmsException(String message) {
		super(message);
	}

	public SmsException(Throwable cause) {
		super(cause);
	}

	public SmsException(String message, Throwable cause) {
		super(message, cause);
	}

}
