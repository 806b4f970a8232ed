package com.ralsarex.toptea.sysmgr.fm.view;

import com.ralsarex.toptea.sysmgr.fm.AlarmRule;

/**
 * 告警自定义视图：带名称、拥有者和分页大小的告警规则（过滤条件）
 */
public class AlarmView extends AlarmRule {

	private String name;

	/** 视图拥有者 */
	private String ownerId;

	/** 视图类型 */
	private int type;

	/** 每页显示的告警数 */
	private int alarmPageSize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getAlarmPageSize() {
		return alarmPageSize;
	}

	public void setAlarmPageSize(int alarmPageSize) {
		this.alarmPageSize = alarmPageSize;
	}
}
