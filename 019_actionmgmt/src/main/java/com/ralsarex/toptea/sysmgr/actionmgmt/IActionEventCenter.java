package com.ralsarex.toptea.sysmgr.actionmgmt;

import com.ralsarex.toptea.sysmgr.event.Listener;

import java.util.Enumeration;
import java.util.EventObject;

/**
 * Action event center built on ISimpleEventCenter. Adds trigger firing, status changes, listeners
 * and topic publishing.
 */
public interface IActionEventCenter extends ISimpleEventCenter {

	// --- 事件的定义-----------------------------

	/**
	 * 触发事件,返回所有触发的规则的ID
	 * 
	 * @param triggerId
	 *            触发器ID
	 * @param event
	 *            事件
	 */
	public String[] fireTrigger(String triggerId, ActionMapEvent event);

	/**
	 * 动作状态更新事件
	 * 
	 * @param actionId
	 *            动作ID
	 * @param status
	 *            动作状态
	 * @param message
	 *            状态信息
	 */
	public void fireStatusChanged(String actionId, int status, String message);

	/**
	 * 事件监听机制
	 * 
	 * @param listener
	 *            监听器
	 */
	public void addListener(Listener listener);

	/**
	 * Overloads add an isSync flag and a name, and getListener finds a listener by that name.
	 */
	public void addListener(Listener listener, boolean isSync);

	public void addListener(String name, Listener listener);

	public void addListener(String name, Listener listener, boolean isSync);

	/**
	 * 移除事件监听机制
	 * 
	 * @param listener
	 *            监听器
	 */
	public void removeListener(Listener listener);

	/**
	 * 获取监听事件
	 * 
	 * @param name
	 *            监听器名称
	 */
	public Listener getListener(String name);

	/**
	 * 返回所有监听事件
	 */
	public Enumeration listeners();

	public void publishEvent(EventObject event);

	public void publishEvent(EventObject event, boolean isSync);

	/**
	 * Topic overloads take names like the TOPIC_ constants.
	 */
	public void publishEvent(String topic, EventObject event);

	public void publishEvent(String topic, EventObject event, boolean isSync);
}
