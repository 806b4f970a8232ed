package stubs.transmit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.transmit.impl.AbstractAlarmTransmitter;

/**
 * Stand-in for an alarm transmitter and the outside work-order system it forwards alarms to: none is
 * in the tree, and 065_transmit forwards through every AlarmTransmitter bean of the context, by its
 * unique name. Each alarm it is given becomes a work order "uniqueName:n" of this stand-in, started
 * ("1") and kept in memory, and the order's id and state are written back on the alarm; an update of a
 * transmitted alarm (it was cleared) completes the order ("3"); clearAlarm drops the completed orders.
 */
public class WorkOrderTransmitter extends AbstractAlarmTransmitter {

	/** A work order of the stand-in system. */
	public static class Work {
		public final String id;
		public final String alarmId;
		public final String parameter;
		public String status = "1";

		Work(String id, String alarmId, String parameter) {
			this.id = id;
			this.alarmId = alarmId;
			this.parameter = parameter;
		}
	}

	private final Map<String, Work> works = new LinkedHashMap<String, Work>();

	private int next;

	private AlarmManager alarmManager;

	public void setAlarmManager(AlarmManager alarmManager) {
		this.alarmManager = alarmManager;
	}

	public void transmit(AlarmInfo[] alarms) {
		transmit(alarms, null);
	}

	public void transmit(AlarmInfo[] alarms, String parameter) {
		for (int i = 0; i < alarms.length; i++) {
			Work work;
			synchronized (this) {
				work = new Work(getUniqueName() + ":" + (++next), alarms[i].getId(), parameter);
				works.put(work.id, work);
			}
			alarmManager.updateAlarmWorkInfo(work.alarmId, work.id, work.status);
		}
	}

	public synchronized int updateTransmittedAlarm(AlarmInfo alarm) {
		Work work = works.get(alarm.getWorkId());
		if (work == null) {
			return 0;
		}
		work.status = "3";
		return 1;
	}

	public synchronized int clearAlarm() {
		int cleared = 0;
		for (Iterator<Work> it = works.values().iterator(); it.hasNext();) {
			if ("3".equals(it.next().status)) {
				it.remove();
				cleared++;
			}
		}
		return cleared;
	}

	/** The stand-in takes no parameters of its own. */
	public String getCustParameter() {
		return null;
	}

	public synchronized String getWorkStatus(String workId) {
		Work work = works.get(workId);
		return work == null ? "" : work.status;
	}

	/** The stand-in system has no persons of its own to hand work to. */
	public String getWorkToPerson(String personId) {
		return "";
	}

	/** The orders the stand-in holds. */
	public synchronized List<Work> getWorks() {
		return new ArrayList<Work>(works.values());
	}
}
