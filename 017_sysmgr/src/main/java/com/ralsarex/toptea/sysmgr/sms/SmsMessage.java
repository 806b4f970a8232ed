/*
 * Holds the recipient numbers and text of one SMS. Its SMS type is what SmsSender.canHandle
 * matches, and because the senders read getTo as an array, a single number is stored as a
 * one-element array.
 */
package com.ralsarex.toptea.sysmgr.sms;

import com.ralsarex.toptea.sysmgr.Message;

/**
 * 短信消息
 */
public class SmsMessage implements Message {
	public static final String TYPE = "SMS";

	private String[] to;
	private String text;

	public SmsMessage() {

	}

	public SmsMessage(String[] destinationAddress, String text) {
		this.to = destinationAddress;
		this.text = text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTo(String destinationAddress) {
		this.to = new String[] { destinationAddress };
	}

	public void setTo(String[] destinationAddress) {
		this.to = destinationAddress;
	}

	public String getText() {
		return text;
	}

	public String[] getTo() {
		return to;
	}

	public String getType() {
		return TYPE;
	}

}
