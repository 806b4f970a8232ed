/*
 * Binds this connection factory to an embedded broker: setting the broker puts shared credentials
 * on the broker's network connector named "to-toptea-server" (if it exists) and on this factory,
 * then points the factory at that broker in-process. Setting a URL directly also reapplies the
 * same credentials first.
 */
package com.ralsarex.toptea.sysmgr.activemq.impl;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.xbean.XBeanBrokerService;

import com.ralsarex.toptea.sysmgr.activemq.MessageConstants;

public class TopteaConnectionFactory extends ActiveMQConnectionFactory {
	
	private XBeanBrokerService broker;

	public XBeanBrokerService getBroker() {
		return broker;
	}
	public void setBroker(XBeanBrokerService broker) {
		// 连接其它brokerService时的accessControl
		this.broker = broker;
		NetworkConnector nc = broker.getNetworkConnectorByName("to-toptea-server");
		if(nc != null){
			nc.setUserName(MessageConstants.ACTIVEMQ_USER);
			nc.setPassword(MessageConstants.ACTIVEMQ_PASSWORD);
		}
		
		// 本地connectionFactory的accessControl
		setUserName(MessageConstants.ACTIVEMQ_USER);
		setPassword(MessageConstants.ACTIVEMQ_PASSWORD);
		
		super.setBrokerURL("vm://" + broker.getBrokerName());
	}
	@Override
	public void setBrokerURL(String brokerURL){
		// 本地connectionFactory的accessControl
		setUserName(MessageConstants.ACTIVEMQ_USER);
		setPassword(MessageConstants.ACTIVEMQ_PASSWORD);
		super.setBrokerURL(brokerURL);
	}
}
