package com.ralsarex.toptea.message;

/**
 * <p>
 * 用户即时消息
 * </p>
 * <p>
 * 描述：消息id由UserMessage添加时赋予，时间为消息创建的时刻（毫秒），消息按时间排序
 * </p>
 * 
 */

public class Message {

	private String id;

	private long time = System.currentTimeMillis();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}
}
