package com.ralsarex.toptea.sysmgr.fm;

import java.util.EventObject;

/**
 * 告警事件，发布在主题 alarm（预警为 forecast）上。
 * 类型：0 新增，1 清除，2 更新，3 删除（清除），4 子告警级别变化，8 确认；
 * 消息一般为 AlarmInfo[]。
 */
public class AlarmEventObject extends EventObject {

	private int type;

	private Object message;

	/** 清除方式，由清除告警时给出 */
	private int dischargeType;

	/** 是否发送短信 */
	private boolean doSendSMS = true;

	/** 是否前转 */
	private boolean doTransmit = true;

	public AlarmEventObject(Object source, int type, Object message) {
		super(source);
		this.type = type;
		this.message = message;
	}

	public AlarmEventObject(Object source, int type, Object message, int dischargeType) {
		this(source, type, message);
		this.dischargeType = dischargeType;
	}

	public int getType() {
		return type;
	}

	public Object getMessage() {
		return message;
	}

	public int getDischargeType() {
		return dischargeType;
	}

	public boolean isDoSendSMS() {
		return doSendSMS;
	}

	public void setDoSendSMS(boolean doSendSMS) {
		this.doSendSMS = doSendSMS;
	}

	public boolean isDoTransmit() {
		return doTransmit;
	}

	public void setDoTransmit(boolean doTransmit) {
		this.doTransmit = doTransmit;
	}
}
