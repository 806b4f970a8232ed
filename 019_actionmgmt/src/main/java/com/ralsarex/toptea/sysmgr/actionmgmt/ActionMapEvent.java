package com.ralsarex.toptea.sysmgr.actionmgmt;

import com.ralsarex.toptea.sysmgr.event.MapEvent;

import java.util.List;
import java.util.Map;

/**
 * 自定义事件: 触发 CustomEventTrigger. 带主题、属性(message)、对象ID和动作参数;
 * 处理后 sid 为所创建动作的ID.
 */
public class ActionMapEvent extends MapEvent {
	private static final long serialVersionUID = 1L;

	private String topic;
	private String moid;
	private List parameters;
	private String[] sid;

	public ActionMapEvent(Object source, Map message, String moid, List parameters) {
		super(source, message);
		this.moid = moid;
		this.parameters = parameters;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public Map getMessage() {
		return getMap();
	}

	public String getMoid() {
		return moid;
	}

	public List getParameters() {
		return parameters;
	}

	public String[] getSid() {
		return sid;
	}

	public void setSid(String[] sid) {
		this.sid = sid;
	}
}
