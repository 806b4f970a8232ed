/*
 * Builds the message for a JmsTemplate send: the session serializes the payload into an
 * ObjectMessage, and the two addresses are set as the MessageFromIP and MessageOriginIP string
 * properties that listener selectors and syncReceiveMessage filter on.
 */
package com.ralsarex.toptea.sysmgr.activemq.impl;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.springframework.jms.core.MessageCreator;

import com.ralsarex.toptea.sysmgr.activemq.MessageConstants;

public class ObjectMessageCreator implements MessageCreator {
	private Serializable messageObj;
	private String messageFromIP;
	private String messageOriginIP;

	public ObjectMessageCreator(Serializable messageObj, String messageFromIP, String messageOriginIP){
		this.messageObj = messageObj;
		this.messageFromIP = messageFromIP;
		this.messageOriginIP = messageOriginIP;
	}

	public Message createMessage(Session session) throws JMSException {
		ObjectMessage message = session.createObjectMessage(messageObj);
		message.setStringProperty(MessageConstants.MESSAGE_FROM_IP, messageFromIP);
		message.setStringProperty(MessageConstants.MESSAGE_ORIGIN_IP, messageOriginIP);
		return message;
	}
	
}
