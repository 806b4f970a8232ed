/*
 * A timer task that, on each run, collects the AlarmTransmitter beans registered in the Context
 * and asks each one to clear its local alarms. It logs the count each transmitter reports. A
 * failure in one transmitter is logged and the loop goes on to the next one.
 */
package com.ralsarex.toptea.sysmgr.transmit;

import com.ralsarex.toptea.context.Context;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlarmCleanerTask extends TimerTask {
	private static Log logger = LogFactory.getLog(AlarmCleanerTask.class);
	
	/**
	 * Rebuilds the name-to-transmitter map on every call. When two beans report the same unique
	 * name, the first one enumerated is kept and later ones are ignored.
	 */
	private Map getAllTransmitters(){
		Map transmitters = new HashMap(8);
		for (Enumeration e = Context.getContext().getAttributeNames(AlarmTransmitter.class);e.hasMoreElements();) {
			String beanName = (String)e.nextElement();
			AlarmTransmitter transmitter = (AlarmTransmitter) Context.getContext().getAttribute(beanName);
			String name = transmitter.getUniqueName();
			if(!transmitters.containsKey(name)){
				transmitters.put(name,transmitter);
			}
		}
		return transmitters;
	}
	
	public void run(){
		logger.debug("AlarmTransitterClean开始");
		Map all = getAllTransmitters();
		if(logger.isDebugEnabled()) logger.debug("中转器个数:"+all.size());
		for(Iterator iter = all.values().iterator();iter.hasNext();){
			AlarmTransmitter transmitter = (AlarmTransmitter)iter.next();
			try{
				// The int returned by clearAlarm is logged as the number of local alarms removed.
				int result = transmitter.clearAlarm();
				if(logger.isDebugEnabled()) logger.debug("使用中转器"+transmitter.getUniqueName()+"清除了"+result+"条本地告警");
			}catch(Exception ex){
				logger.error("使用中转器"+transmitter.getUniqueName()+"清除告警时发生错误",ex);
			}
		}
		logger.debug("AlarmTransitterClean结束");

	}
	

}
