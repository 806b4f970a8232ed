package com.ralsarex.toptea.sysmgr.ovsd;

import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.event.impl.AbstractListener;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;

import java.util.EventObject;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OvsdListener extends AbstractListener {

	private TopicEventCenter eventCenter;

	/**
	 * Events are published under this class's name.
	 */
	public static String TOPIC = OvsdListener.class.getName();

	private Vector alarms = new Vector();

	private Log logger = LogFactory.getLog(this.getClass());

	public void setEventCenter(TopicEventCenter _eventCenter) {
		eventCenter = _eventCenter;
	}

	private AlarmManager alarmManager = null;

	public void setAlarmManager(AlarmManager _alarmManager) {
		this.alarmManager = _alarmManager;
	}

	public AlarmManager getAlarmManager() {
		return alarmManager;
	}

	/**
	 * add the OvsdListener to the event center
	 * 
	 */
	public void init() {
		eventCenter.addListener(TOPIC, this);
	}

	/**
	 * Packet data holds one work id per line, and blank lines are skipped. Each id discharges its
	 * alarms as "system". One exception stops the remaining ids, and only its message is logged.
	 */
	public void onEvent(EventObject event) {

		try {
			Packet pkt = (Packet) (Object) event;
			String data = pkt.getData();
			String[] items = data.split("\n");
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					String workid = items[i];
					if (workid == null || workid.trim().equals("")) {
						continue;
					}
					AlarmFilterInfo afi = new AlarmFilterInfo();
					afi.setWorkId(workid);
					alarmManager.dischargeAlarm(afi, "system", "removeAlarms");
				}
			}
		} catch (Exception e) {
			logger.error(new StringBuilder("OvsdListener.onEvent:").append(e.getMessage()).toString());
		}
	}

	/**
	 * Only Packet events are accepted, which lets onEvent cast them.
	 */
	public boolean accepts(EventObject event) {
		return (Object) event instanceof Packet;
	}
}
