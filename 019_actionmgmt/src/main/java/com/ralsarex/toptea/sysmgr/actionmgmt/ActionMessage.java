package com.ralsarex.toptea.sysmgr.actionmgmt;

import java.sql.Timestamp;
import java.util.EventObject;

/**
 * 动作执行中发出的消息, 经动作事件中心在 "__action_exec_info" 上发布; saveToDb 为真时入库.
 */
public class ActionMessage extends EventObject {
	private static final long serialVersionUID = 1L;

	private String actionId;
	private String message;
	private String category;
	private Timestamp time;
	private boolean saveToDb;

	public ActionMessage(Object source, String actionId, String message) {
		super(source);
		this.actionId = actionId;
		this.message = message;
	}

	public String getActionId() {
		return actionId;
	}

	public String getMessage() {
		return message;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}

	public boolean isSaveToDb() {
		return saveToDb;
	}

	public void setSaveToDb(boolean saveToDb) {
		this.saveToDb = saveToDb;
	}
}
