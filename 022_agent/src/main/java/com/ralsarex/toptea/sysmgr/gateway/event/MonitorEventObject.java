package com.ralsarex.toptea.sysmgr.gateway.event;

import java.util.EventObject;
import java.util.Map;

/**
 * 监控事件, 发布在"__monitor_event"上. 类型: 2 进度, 3 告警, 4 错误文件, 9 状态.
 */
public class MonitorEventObject extends EventObject
{
	private static final long serialVersionUID = 1L;

	private int type;

	private Map message;

	public MonitorEventObject(Object source, int type, Map message)
	{
		super(source);
		this.type = type;
		this.message = message;
	}

	public int getType()
	{
		return type;
	}

	public Map getMessage()
	{
		return message;
	}
}
