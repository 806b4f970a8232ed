package com.ralsarex.toptea.sysmgr.fm.track;

import com.ralsarex.toptea.sysmgr.fm.AlarmInfo;

import java.util.Date;
import java.util.List;

/**
 * 告警轨迹：告警某一属性的一次变化。
 * 属性：0 级别，1 状态（清除），2 确认状态，3 类别（归并），4 过滤。
 */
public class AlarmTrackInfo {

	private long id;

	private Date recordTime;

	private String alarmId;

	/** 关联的明细（子告警、事件）ID */
	private String detailId;

	private int attribute;

	private String oldValue;

	private String newValue;

	/** 操作，见 AlarmTrackManagerImpl 的操作表 */
	private int operation;

	private String ruleId;

	private String ruleStrategy;

	private String operatorId;

	private String remark;

	/**
	 * 取告警轨迹中某类告警事件所改属性最近一次变化前的值：事件 4 改级别，8 改确认状态，1、3 改状态（清除）；
	 * 没有这样的轨迹时返回 null
	 */
	public static String getAlarmAttributeOldValue(AlarmInfo info, int eventType) {
		int attribute;
		switch (eventType) {
		case 4:
			attribute = 0;
			break;
		case 8:
			attribute = 2;
			break;
		case 1:
		case 3:
			attribute = 1;
			break;
		default:
			return null;
		}
		List<AlarmTrackInfo> tracks = info.getTrackList();
		for (int i = tracks.size() - 1; i >= 0; i--) {
			if (tracks.get(i).getAttribute() == attribute) {
				return tracks.get(i).getOldValue();
			}
		}
		return null;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getDetailId() {
		return detailId;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	public int getAttribute() {
		return attribute;
	}

	public void setAttribute(int attribute) {
		this.attribute = attribute;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleStrategy() {
		return ruleStrategy;
	}

	public void setRuleStrategy(String ruleStrategy) {
		this.ruleStrategy = ruleStrategy;
	}

	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
