package com.ralsarex.toptea.sysmgr.activemq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.network.NetworkConnector;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.activemq.xbean.XBeanBrokerService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

import com.ralsarex.toptea.sysmgr.activemq.impl.MessageCenterImpl;
import com.ralsarex.toptea.sysmgr.activemq.impl.TopteaConnectionFactory;
import com.ralsarex.toptea.test.WebApp;

/**
 * The message centre of the running program (the server) with a gateway beside it: the gateway's
 * own broker joins the server's broker through the network connector "to-toptea-server", and a
 * second MessageCenterImpl runs in gateway mode on it.
 */
public class MessageCenterTest {
	private static final String GATEWAY_IP = "127.0.0.2";
	private static MessageCenter server;
	private static MessageCenterImpl gateway;
	private static XBeanBrokerService gatewayBroker;

	@BeforeClass
	public static void startGateway() throws Exception {
		WebApp.start();
		server = (MessageCenter) WebApp.bean("messageCenter");
		BrokerService serverBroker = (BrokerService) WebApp.bean("activemqBroker");
		gatewayBroker = new XBeanBrokerService();
		gatewayBroker.setBrokerName(MessageConstants.GATEWAY_BROKER);
		gatewayBroker.setPersistent(false);
		gatewayBroker.setUseJmx(false);
		NetworkConnector connector = gatewayBroker.addNetworkConnector("static:(" + serverBroker.getTransportConnectors().get(0).getConnectUri() + ")");
		connector.setName("to-toptea-server");
		connector.setDuplex(true);
		gatewayBroker.afterPropertiesSet();
		TopteaConnectionFactory factory = new TopteaConnectionFactory();
		factory.setBroker(gatewayBroker);
		PooledConnectionFactory pooled = new PooledConnectionFactory();
		pooled.setConnectionFactory(factory);
		JmsTemplate receive = new JmsTemplate(pooled);
		receive.setReceiveTimeout(10000);
		gateway = new MessageCenterImpl();
		gateway.setConnectionFactory(factory);
		gateway.setJmsTemplate(new JmsTemplate(pooled));
		gateway.setReceiveJmsTemplate(receive);
		gateway.setMsgFromIP(GATEWAY_IP);
		gateway.init();
	}

	@AfterClass
	public static void stopGateway() throws Exception {
		gatewayBroker.stop();
	}

	@Test
	public void publishedMessageReachesListenerUntilItIsRemoved() throws Exception {
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		gateway.addListener("TEST_PUBLISH", new IMessageListener() {
			public void onMessage(Message message) {
				received.add(message);
			}
		});
		assertTrue(gateway.existListener("TEST_PUBLISH"));
		Message message = null;
		// the network bridge takes the gateway's subscription over to the server after a while
		for (int i = 0; i < 20 && message == null; i++) {
			server.publishMessage("TEST_PUBLISH", "hello");
			message = received.poll(500, TimeUnit.MILLISECONDS);
		}
		assertEquals("hello", ((ObjectMessage) message).getObject());

		gateway.removeListener("TEST_PUBLISH");
		assertFalse(gateway.existListener("TEST_PUBLISH"));
		received.clear();
		server.publishMessage("TEST_PUBLISH", "again");
		assertNull(received.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void forwardedMessageKeepsItsOriginAndIsReceivedThere() throws Exception {
		server.addListener("TEST_FORWARD", new IMessageListener() {
			public void onMessage(Message message) {
				server.publishAccordingMessage("TEST_FORWARD", (ObjectMessage) message);
			}
		});
		Future<ObjectMessage> reply = Executors.newSingleThreadExecutor().submit(new Callable<ObjectMessage>() {
			public ObjectMessage call() throws Exception {
				return gateway.syncReceiveMessage("TEST_FORWARD");
			}
		});
		for (int i = 0; i < 20 && !reply.isDone(); i++) {
			server.publishMessage("TEST_FORWARD", "from the server itself");
			gateway.publishMessage("TEST_FORWARD", "request");
			Thread.sleep(500);
		}
		ObjectMessage message = reply.get();
		assertEquals("request", message.getObject());
		assertEquals(GATEWAY_IP, message.getStringProperty(MessageConstants.MESSAGE_ORIGIN_IP));
		assertEquals("127.0.0.1", message.getStringProperty(MessageConstants.MESSAGE_FROM_IP));
	}
}
