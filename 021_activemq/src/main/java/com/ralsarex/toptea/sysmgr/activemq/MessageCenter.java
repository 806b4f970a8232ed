package com.ralsarex.toptea.sysmgr.activemq;

import java.io.Serializable;
import java.util.List;

import javax.jms.ObjectMessage;

import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * 消息中心封装接口 
 */
public interface MessageCenter {
	/**
	 * 增加消息监听器，网关通过虚拟主题的队列监听，管理平台使用队列-点对点消息模式
	 * @param name 主题名称或者队列名称
	 * @param listener 消息监听器
	 */
	public void addListener(String name, IMessageListener listener);
	
	/**
	 * 检查消息监听是否存在
	 * @param name 主题名称或者队列名称
	 * @return boolean 存在返回true，不存在返回false
	 */
	public boolean existListener(String name);
	
	/**
	 * 根据监听目标获取消息监听(默认监听目标不存在，消息监听不应该存在)
	 * @param name 主题名称或者队列名称
	 * @return DefaultMessageListenerContainer 消息监听
	 */
	public List<DefaultMessageListenerContainer> getListener(String name);
	
	/**
	 * 删除消息监听
	 * @param name 主题名称或者队列名称
	 */
	public void removeListener(String name);
	
	/**
	 * 网关使用队列-点对点消息模式，管理平台使用主题-多播消息模式
	 * @param name 主题名称或者队列名称
	 * @param messageObj 消息对象
	 * @param persistent 是否采用持久模式
	 * @param asyncSend 是否采用异步发送模式
	 */
	public void publishMessage(String name, Serializable messageObj, boolean persistent, boolean asyncSend);
	
	/**
	 * 网关和管理平台均采用ActiveMQ异步持久模式发送消息
	 * @param name 主题名称或者队列名称
	 * @param messageObj 消息对象
	 */
	public void publishMessage(String name, Serializable messageObj);
	
	/**
	 * 将原始消息的对象发送至主题，并保留原始消息的来源IP
	 * @param name 主题名称
	 * @param message 消息对象
	 * @param persistent 是否采用持久模式
	 * @param asyncSend 是否采用异步发送模式
	 */
	public void publishAccordingMessage(String name, ObjectMessage message, boolean persistent, boolean asyncSend);
	
	/**
	 * 将原始消息的对象发送至主题，并保留原始消息的来源IP
	 * @param name 主题名称
	 * @param message 消息对象
	 */
	public void publishAccordingMessage(String name, ObjectMessage message);
	
	/**
	 * 将返回消息对象发送至主题，来源IP取自原始消息
	 * @param name 主题名称
	 * @param message 原始消息，用于取得消息来源IP
	 * @param messageObj 返回消息对象
	 * @param persistent 是否采用持久模式
	 * @param asyncSend 是否采用异步发送模式
	 */
	public void publishAccordingMessage2(String name, ObjectMessage message, Serializable messageObj, boolean persistent, boolean asyncSend);
	
	/**
	 * 将返回消息对象发送至主题，来源IP取自原始消息
	 * @param name 主题名称
	 * @param message 原始消息，用于取得消息来源IP
	 * @param messageObj 返回消息对象
	 */
	public void publishAccordingMessage2(String name, ObjectMessage message, Serializable messageObj);
	
	/**
	 * 同步接收源于本机IP的主题消息
	 * @param name 主题名称
	 */
	public ObjectMessage syncReceiveMessage(String name) throws Exception;
	
	
}
