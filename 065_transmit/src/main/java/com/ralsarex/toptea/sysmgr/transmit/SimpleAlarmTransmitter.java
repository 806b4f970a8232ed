/*
 * Listens on the "alarmDefine" topic and forwards single alarms to the transmitter named as the
 * event's receiver. setEventCenter must be called before init. init registers this listener and
 * then builds the transmitter map from the Context beans. onEvent acts only on an AlarmEventObject
 * of type 7 whose alarm has no work id. Receivers with no matching transmitter are skipped without
 * logging.
 */
package com.ralsarex.toptea.sysmgr.transmit;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;

import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 监听告警事件，使用事件中指定接收者对应的前转器前转告警。
 *
 */
public class SimpleAlarmTransmitter implements Listener{
	/**
	 * Maps unique name to AlarmTransmitter. It is null until initTransmitters runs.
	 */
	private Map transmitters;
	private TopicEventCenter eventCenter;
	private static Log logger = LogFactory.getLog(SimpleAlarmTransmitter.class);
	
	/**
	 * @param eventCenter The eventCenter to set.
	 */
	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	public void init(){
		eventCenter.addListener("alarmDefine",this);
		initTransmitters();
	}
	
	private void initTransmitters() {
		transmitters = new HashMap(8);
		for (Enumeration e = Context.getContext().getAttributeNames(AlarmTransmitter.class);e.hasMoreElements();) {
			String beanName = (String)e.nextElement();
			AlarmTransmitter transmitter = (AlarmTransmitter) Context.getContext().getAttribute(beanName);
			String name = transmitter.getUniqueName();
			// A duplicate unique name keeps the first bean found, so each name maps to one
			// transmitter.
			if(!transmitters.containsKey(name)){
				transmitters.put(name,transmitter);
			}
		}
		logger.debug("获取到"+transmitters.size()+"个前转器");

	}

	/**
	 * Accepts every event, so all filtering happens in onEvent.
	 */
	public boolean accepts(EventObject event) {
		return true;
	}

	public String getId() {
		return this.getClass().getName();
	}

	public void onEvent(EventObject event) {
		if(event instanceof AlarmEventObject){
			AlarmEventObject alarmEvent = (AlarmEventObject)event;
			if(alarmEvent.getType()==7) {
				// The message must be a HashMap holding "alarm" and "receiver" entries, otherwise
				// this cast throws ClassCastException.
				Map m = (HashMap)alarmEvent.getMessage();
				AlarmInfo alarm = (AlarmInfo)m.get("alarm");
				// Only a non-empty work id skips forwarding. For example, "W1" returns here, while
				// null or "" goes on to the receiver lookup.
				if(alarm.getWorkId()!=null && alarm.getWorkId().length()>0) {
					return;  //REMARK:如果存在工单号，说明在本模块已经发了转工单的消息，不用再从SimpleAlarmTransfer中处理
				} else {
					String receiver = (String)m.get("receiver");
					if(transmitters.containsKey(receiver)){
						AlarmTransmitter transmitter = (AlarmTransmitter)transmitters.get(receiver);
						//REMARK:这儿必须再次使用transmitter自身处理告警
						logger.debug("使用了["+receiver+"]前转告警");
						// Exceptions from transmit are logged and swallowed, so they never reach
						// onEvent's caller.
						try{
							transmitter.transmit(new AlarmInfo[]{alarm});
						}catch(Exception ex){
							logger.error("使用了["+receiver+"]前转告警失败",ex);
						}
					}
				}
				
			}
		}
	}


}
