/*
 * Wraps a Spring JmsTemplate over ActiveMQ to publish serializable objects and register listeners,
 * picking the destination kind from the local broker's name. brokerName, normally read in init
 * from the broker behind the template's pooled factory, must be set before the listener and
 * publishMessage methods run, since each calls equals on it. The server publishes to virtual
 * topics and listens on plain queues. The gateway publishes to queues and listens on per-consumer
 * virtual-topic queues, skipping messages that began at its own address. Destinations are cached
 * in destMap; listener containers are grouped by key in listenerContainerMap, which destroy and
 * removeListener tear down.
 */
package com.ralsarex.toptea.sysmgr.activemq.impl;

import static com.ralsarex.toptea.sysmgr.activemq.MessageConstants.*;

import com.ralsarex.toptea.sysmgr.activemq.IMessageListener;
import com.ralsarex.toptea.sysmgr.activemq.MessageCenter;
import com.ralsarex.toptea.sysmgr.activemq.MessageConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.log4j.Category;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.JmsUtils;

/**
 * 消息中心封装接口实现类
 */
public class MessageCenterImpl implements MessageCenter{
	private Category logger = Category.getInstance(MessageCenter.class);
	/**
	 * Key is the type, a dot and the name, e.g. topic.CM; holds destinations built by
	 * generateDestination so later calls reuse them.
	 */
	private Map<String, ActiveMQDestination> destMap = new HashMap<String, ActiveMQDestination>();
	/**
	 * Maps a lookup key to every container registered under it. On the gateway the key is
	 * topic.name although the container listens on a queue, so existListener, getListener and
	 * removeListener find it by topic name.
	 */
	private Map<String, List<DefaultMessageListenerContainer>> listenerContainerMap = new HashMap<String, List<DefaultMessageListenerContainer>>();

	private ActiveMQConnectionFactory connectionFactory;
	private JmsTemplate jmsTemplate;
	/**
	 * Used only by syncReceiveMessage; the publish methods change delivery settings only on
	 * jmsTemplate.
	 */
	private JmsTemplate receiveJmsTemplate;

	private String brokerName;
	/**
	 * Set as the sender address on each outgoing message and used in the selectors that filter
	 * incoming messages by origin.
	 */
	private String msgFromIP;
	
	public ActiveMQConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}
	public void setConnectionFactory(ActiveMQConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	public JmsTemplate getJmsTemplate() {
		return jmsTemplate;
	}
	public void setJmsTemplate(JmsTemplate jmsTemplate) {
		this.jmsTemplate = jmsTemplate;
	}
	public JmsTemplate getReceiveJmsTemplate() {
		return receiveJmsTemplate;
	}
	public void setReceiveJmsTemplate(JmsTemplate receiveJmsTemplate) {
		this.receiveJmsTemplate = receiveJmsTemplate;
	}
	public String getBrokerName() {
		return brokerName;
	}
	public void setBrokerName(String brokerName) {
		this.brokerName = brokerName;
	}
	public String getMsgFromIP() {
		return msgFromIP;
	}
	public void setMsgFromIP(String msgFromIP) {
		this.msgFromIP = msgFromIP;
	}
	
	public void init() {
		// Both casts assume the template's factory is a PooledConnectionFactory wrapping a
		// TopteaConnectionFactory; any other setup throws ClassCastException here.
		PooledConnectionFactory pfactory = (PooledConnectionFactory) jmsTemplate.getConnectionFactory();
		TopteaConnectionFactory factory = (TopteaConnectionFactory) pfactory.getConnectionFactory();
		setBrokerName(factory.getBroker().getBrokerName());
		logger.info("Init MessageCenter Succeed, Broker Name:" + brokerName);
		System.out.println("Init MessageCenter Succeed, Broker Name:" + brokerName);
	}
	/**
	 * Destroys every registered container and stops its own pooled factory, then empties the map;
	 * destMap keeps its entries.
	 */
	public void destroy() {
		for(List<DefaultMessageListenerContainer> list : listenerContainerMap.values()){
			for(int i = 0; i < list.size(); i++){
				destroyContainer(list.get(i));
			}
		}
		listenerContainerMap.clear();
	}
	
	/**
	 * The cast holds for containers built by addListener, each of which is given its own
	 * PooledConnectionFactory, so stopping it affects only that container.
	 */
	private void destroyContainer(DefaultMessageListenerContainer container){
		container.destroy();
		((PooledConnectionFactory) container.getConnectionFactory()).stop();
	}
	
	/**
	 * 增加消息监听器
	 * @param name 主题名称或者队列名称
	 * @param listener 消息监听器
	 * @param type 消息队列或者主题类型[queue-点对点、topic-多播]
	 * @param key 监听器的键，查找和删除监听器时使用
	 */
	private void addListener(String name, IMessageListener listener, String type, String key){
		// 获取监听目标
		ActiveMQDestination destination = destMap.get(type + "." + name);
		if(destination == null){
			// 私有监听，设定监听目标
			destination = generateDestination(name, type);
		}
		// destination is null only when generateDestination gets a type other than queue or topic,
		// which leads to the error branch.
		if(destination != null){
			destMap.put(type + "." + name, destination);
			
			DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
			// A new pooled factory over the shared connectionFactory per container lets
			// destroyContainer stop one container's factory without touching the others.
			PooledConnectionFactory factory = new PooledConnectionFactory();
			factory.setConnectionFactory(connectionFactory);
			container.setConnectionFactory(factory);
			container.setDestination(destination);
			container.setMessageListener(listener);
			// 网关不接收源于自己的消息
			if(brokerName.equals(GATEWAY_BROKER)){
				// The selector makes gateway listeners ignore messages whose origin property
				// equals this host's msgFromIP.
				container.setMessageSelector(MESSAGE_ORIGIN_IP + "<>'" + msgFromIP + "'");
			}
			// Initializes the container; with Spring's default auto-startup it also starts
			// consuming here.
			container.afterPropertiesSet();
			
			// A second call with the same key appends another container instead of replacing the
			// first, so one name can have several active listeners.
			if(listenerContainerMap.get(key) == null){
				List<DefaultMessageListenerContainer> list = new ArrayList<DefaultMessageListenerContainer>();
				list.add(container);
				listenerContainerMap.put(key, list);
			}else{
				listenerContainerMap.get(key).add(container);
			}
			logger.info("增加消息监听器成功，消息目标：" + name + "，消息模式：" + type);
		}else{
			logger.error("增加消息监听器失败，消息目标：" + name + "，消息模式：" + type);
		}
	}
	public void addListener(String name, IMessageListener listener){
		if(brokerName.equals(SERVER_BROKER)){
			// 管理平台采用queue点对点生产-消费消息模式
			addListener(name, listener, QUEUE_DESTINATION, QUEUE_DESTINATION + "." + name);
		}else if(brokerName.equals(GATEWAY_BROKER)){
			// 网关通过虚拟主题，将主题多播化成为队列-点对点消息模式，以便区分出消息是由哪个地市发送
			String id = msgFromIP + "." + listener.getClass().getName();
			// Dots become underscores so the id stays one segment of the queue name; msgFromIP a.b
			// with listener class x.Y gives id a_b_x_Y.
			id = id.replaceAll("\\.", "_");
			// ActiveMQ copies each message on topic VirtualTopic.name to queues named
			// Consumer.<id>.VirtualTopic.name, so each gateway host and listener class gets its
			// own queue; the map key is topic.name.
			addListener("Consumer." + id + ".VirtualTopic." + name, listener, QUEUE_DESTINATION, TOPIC_DESTINATION + "." + name);
		}
	}
	
	private boolean existListener(String name, String type){
		return listenerContainerMap.containsKey(type + "." + name);
	}
	public boolean existListener(String name) {
		if(brokerName.equals(SERVER_BROKER)){
			// 管理平台采用queue点对点生产-消费消息模式
			return existListener(name, QUEUE_DESTINATION);
		}else if(brokerName.equals(GATEWAY_BROKER)){
			// 网关采用topic多播消息模式
			return existListener(name, TOPIC_DESTINATION);
		}
		return false;
	}
	
	private List<DefaultMessageListenerContainer> getListener(String name, String type){
		return listenerContainerMap.get(type + "." + name);
	}
	public List<DefaultMessageListenerContainer> getListener(String name){
		if(brokerName.equals(SERVER_BROKER)){
			// 管理平台采用queue点对点生产-消费消息模式
			return getListener(name, QUEUE_DESTINATION);
		}else if(brokerName.equals(GATEWAY_BROKER)){
			// 网关采用topic多播消息模式
			return getListener(name, TOPIC_DESTINATION);
		}
		return null;
	}
	
	/**
	 * Destroys each container stored under the key, then removes the key; an unknown name changes
	 * nothing.
	 */
	private void removeListener(String name, String type){
		List<DefaultMessageListenerContainer> list = listenerContainerMap.get(type + "." + name);
		if(list != null && list.size() != 0){
			for(int i = 0; i < list.size(); i++){
				destroyContainer(list.get(i));
			}
		}
		listenerContainerMap.remove(type + "." + name);
	}
	public void removeListener(String name) {
		if(brokerName.equals(SERVER_BROKER)){
			// 管理平台采用queue点对点生产-消费消息模式
			removeListener(name, QUEUE_DESTINATION);
		}else if(brokerName.equals(GATEWAY_BROKER)){
			// 网关采用topic多播消息模式
			removeListener(name, TOPIC_DESTINATION);
		}
	}
	
	/**
	 * Synchronized because the persistence and async-send flags are set on the shared jmsTemplate
	 * and connectionFactory just before the send; without the lock another thread could change
	 * them in between.
	 */
	private synchronized void publishMessage(String name, Serializable messageObj, String type, boolean persistent, boolean asyncSend) {
		ActiveMQDestination destination = destMap.get(type + "." + name);
		if(destination == null){
			destination = generateDestination(name, type);
			destMap.put(type + "." + name, destination);
		}
		
		// These settings stay in effect for later sends through the same template and factory
		// until another publish call changes them.
		jmsTemplate.setDeliveryPersistent(persistent);
		connectionFactory.setUseAsyncSend(asyncSend);
		if(destination != null){
			// Both IP properties get msgFromIP, marking this host as sender and origin.
			jmsTemplate.send(destination, new ObjectMessageCreator(messageObj, msgFromIP, msgFromIP));
		}else{
			logger.error("发送消息失败，消息目标：" + name + "，消息模式：" + type + "，消息对象类型：" + messageObj.getClass().getName());
		}
	}
	/**
	 * The gateway sends to queue name, which the server's queue listeners consume; the server
	 * sends to topic VirtualTopic.name, which reaches the gateway consumer queues.
	 */
	public void publishMessage(String name, Serializable messageObj, boolean persistent, boolean asyncSend) {
		if(brokerName.equals(GATEWAY_BROKER)){
			// 网关采用queue点对点生产-消费消息模式
			publishMessage(name, messageObj, QUEUE_DESTINATION, persistent, asyncSend);
		}else if(brokerName.equals(SERVER_BROKER)){
			// 管理平台采用topic多播消息模式
			publishMessage(name, messageObj, TOPIC_DESTINATION, persistent, asyncSend);
		}
	}
	public void publishMessage(String name, Serializable messageObj) {
		if(brokerName.equals(GATEWAY_BROKER)){
			// 网关采用ActiveMQ异步持久模式发送消息
			publishMessage(name, messageObj, QUEUE_DESTINATION, true, true);
		}else if(brokerName.equals(SERVER_BROKER)){
			// 管理平台使用ActiveMQ异步持久模式发送消息
			publishMessage(name, messageObj, TOPIC_DESTINATION, true, true);
		}
	}
	
	/**
	 * Forwards the payload of a received message to a topic, keeping its origin IP and marking
	 * this host as sender. It always uses a topic whatever the broker name, and does not store the
	 * built destination in destMap.
	 */
	public synchronized void publishAccordingMessage(String name, ObjectMessage message, boolean persistent, boolean asyncSend) {
		ActiveMQDestination destination = destMap.get(TOPIC_DESTINATION + "." + name);
		if(destination == null){
			destination = generateDestination(name, TOPIC_DESTINATION);
		}
		
		jmsTemplate.setDeliveryPersistent(persistent);
		connectionFactory.setUseAsyncSend(asyncSend);
		if(destination != null){
			try {
				jmsTemplate.send(destination, new ObjectMessageCreator(message.getObject(), msgFromIP, message.getStringProperty(MessageConstants.MESSAGE_ORIGIN_IP)));
			} catch (JmsException e) {
				// Spring's unchecked JmsException passes through as is; the checked JMSException
				// from reading the message's object or property is converted to Spring's unchecked
				// form.
				throw e;
			} catch (JMSException e) {
				throw JmsUtils.convertJmsAccessException(e);
			}
		}else{
			try {
				logger.error("发送消息失败，消息目标：" + name + "，消息模式：" + TOPIC_DESTINATION + "，消息对象类型：" + message.getObject().getClass().getName());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
	public void publishAccordingMessage(String name, ObjectMessage message) {
		publishAccordingMessage(name, message, true, true);
	}
	
	/**
	 * Works like publishAccordingMessage, but sends messageObj as the payload and takes only the
	 * origin IP from the original message.
	 */
	public synchronized void publishAccordingMessage2(String name, ObjectMessage message, Serializable messageObj, boolean persistent, boolean asyncSend) {
		ActiveMQDestination destination = destMap.get(TOPIC_DESTINATION + "." + name);
		if(destination == null){
			destination = generateDestination(name, TOPIC_DESTINATION);
		}
		
		jmsTemplate.setDeliveryPersistent(persistent);
		connectionFactory.setUseAsyncSend(asyncSend);
		if(destination != null){
			try {
				jmsTemplate.send(destination, new ObjectMessageCreator(messageObj, msgFromIP, message.getStringProperty(MessageConstants.MESSAGE_ORIGIN_IP)));
			} catch (JmsException e) {
				throw e;
			} catch (JMSException e) {
				throw JmsUtils.convertJmsAccessException(e);
			}
		}else{
			try {
				logger.error("发送消息失败，消息目标：" + name + "，消息模式：" + TOPIC_DESTINATION + "，消息对象类型：" + message.getObject().getClass().getName());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
	public void publishAccordingMessage2(String name, ObjectMessage message, Serializable messageObj) {
		publishAccordingMessage2(name, message, messageObj, true, true);
	}
	
	public ObjectMessage syncReceiveMessage(String name) throws Exception {
		// 只接收源于本机IP的消息
		ActiveMQDestination destination = generateDestination(name, TOPIC_DESTINATION);
		// Waits, for as long as receiveJmsTemplate's receive timeout allows, for a topic message
		// whose origin equals msgFromIP, such as a reply to something this host sent. A null
		// result from a timeout and a non-object message both become a JMSException.
		Message ret = receiveJmsTemplate.receiveSelected(destination, MESSAGE_ORIGIN_IP + "='" + msgFromIP + "'");
		if(ret == null){
			throw new JMSException("接收消息为空！");
		}else{
			if(ret instanceof ObjectMessage){
				return (ObjectMessage) ret;
			}else{
				throw new JMSException("消息不是ObjectMessage，无法解析！");
			}
		}
	}
	
	/**
	 * Queues use the name as given; topics get the VirtualTopic. prefix, so CM becomes
	 * VirtualTopic.CM. Any other type yields null.
	 */
	private ActiveMQDestination generateDestination(String name, String type){
		if(QUEUE_DESTINATION.equals(type)){
			return new ActiveMQQueue(name);
		}else if(TOPIC_DESTINATION.equals(type)){
			return new ActiveMQTopic("VirtualTopic." + name);
		}
		return null;
	}

}
