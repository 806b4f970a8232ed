/*
 * Base for transmitters that holds only the unique name and leaves transmitting, clearing,
 * parameter and work-order lookups abstract. getUniqueName returns null until setUniqueName is
 * called. That name is the key used to pick and de-duplicate transmitters.
 */
package com.ralsarex.toptea.sysmgr.transmit.impl;

import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;
import com.ralsarex.toptea.sysmgr.transmit.AlarmTransmitter;

public abstract class AbstractAlarmTransmitter implements AlarmTransmitter {
	private String uniqueName;
	public abstract void transmit(AlarmInfo[] alarms);
	
	public abstract void transmit(AlarmInfo[] alarms, String workFlowId);
	
	public abstract int updateTransmittedAlarm(AlarmInfo alarm);
	
	public abstract int clearAlarm();
	
	public abstract String getCustParameter();
	
	public void setUniqueName(String _uniqueName){
		this.uniqueName = _uniqueName;
	}

	public String getUniqueName(){
		return this.uniqueName;
	}
	/**
	 * 获得工单的状态*/

	/**
	 * 工单外系统状态
	 * 0:未开始
	 * 1:启动
	 * 2:挂起
	 * 3:完成
	 */
	public abstract String getWorkStatus(String workId);
	/**
	 * 获得接单人*/
	public abstract String getWorkToPerson(String personId);
}
