package com.ralsarex.toptea.message;

import java.util.Date;

/**
 * <p>
 * UserMessage对用户即时消息管理
 * </p>
 * <p>
 * 描述：维护用户即时消息
 * </p>
 * 
 */

public interface UserMessage {

	/**
	 * 
	 * <p>
	 * 添加消息
	 * </p>
	 * 
	 * @param userId
	 *            空:系统消息；其他：发送给指定用户
	 * @param message
	 *            消息
	 * @param lifeTime
	 *            过期时间
	 * @return 消息id
	 */
	public String addMessage(String[] userId, Message message, Date lifeTime);

	/**
	 * 
	 * <p>
	 * 添加消息
	 * </p>
	 * 
	 * @param userId
	 *            空:系统消息；其他：发送给指定用户
	 * @param message
	 *            消息
	 * @param overTime
	 *            过期时间（毫秒）
	 * @return 消息id
	 */
	public String addMessage(String[] userId, Message message, long overTime);

	/**
	 * 
	 * <p>
	 * 添加消息
	 * </p>
	 * 
	 * @param userId
	 *            空:系统消息；其他：发送给指定用户
	 * @param message
	 *            消息
	 * @param lifelength
	 *            秒单位
	 * @return 消息id
	 */
	public String addMessage(String[] userId, Message message, int lifelength);

	/**
	 * 
	 * <p>
	 * 添加消息
	 * </p>
	 * 
	 * @param userId
	 *            空:系统消息；其他：发送给指定用户
	 * @param message
	 *            消息
	 * @return 消息id
	 */
	public String addMessage(String[] userId, Message message);

	/**
	 * 
	 * <p>
	 * 添加系统消息,生命周期为默认生命周期
	 * </p>
	 * 
	 * @param message
	 *            消息
	 * @return 消息id
	 */
	public String addMessage(Message message);

	/**
	 * <p>
	 * 添加消息
	 * </p>
	 * 
	 * @param userId
	 *            空:系统消息；其他：发送给指定用户
	 * @param message
	 *            消息
	 * @param maxTime
	 *            最晚过期时间
	 * 
	 * @return 消息id
	 */
	public String addMessageByMaxTime(String[] userId, Message message,
			long maxTime);

	/**
	 * <p>
	 * 获取与当前用户及系统相关信息
	 * </p>
	 * 
	 * @return 与当前用户及系统相关信息
	 */
	public Message[] getMessage();

	/**
	 * <p>
	 * 移除消息
	 * </p>
	 * 
	 * @param messageId
	 */
	public void removeMessage(String messageId);
}
