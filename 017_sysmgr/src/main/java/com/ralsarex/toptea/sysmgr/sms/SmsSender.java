/*
 * Picks the protocol sender from the application context by matching the configured protocol,
 * records one log row per message through Hibernate, and then passes the whole batch on. The
 * chosen sender is cached after the first successful lookup. A failed lookup is only logged, so
 * send does nothing and the lookup is retried on the next call. canHandle accepts SMS messages
 * only while canSend is set.
 */
package com.ralsarex.toptea.sysmgr.sms;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.Message;
import com.ralsarex.toptea.sysmgr.SendException;
import com.ralsarex.toptea.sysmgr.Sender;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class SmsSender extends HibernateDaoSupport implements Sender {
	private String protocol; // 短信协议
	private AbstractSmsSender _sender;
	private boolean canSend;// 判断当前协议是否可以发送

	/**
	 * Walks the names the context lists for AbstractSmsSender and takes the first sender whose
	 * getProtocol equals protocol exactly; for example, SMPP selects the SMPPSmsSender.
	 */
	private AbstractSmsSender getSender() {
		if (_sender != null) {
			return _sender;
		}
		else {
			Context context = Context.getContext();
			Enumeration names = context.getAttributeNames(AbstractSmsSender.class);
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				AbstractSmsSender sender = (AbstractSmsSender) context.getAttribute(name);
				if (sender.getProtocol().equals(protocol)) {
					_sender = sender;
					return _sender;
				}
			}
			logger.error("无效的短信协议:" + protocol);
			return null;
		}
	}

	/**
	 * 发送短信
	 */
	public void send(Message msg) throws SendException {
		send(new Message[] { msg });
	}

	/**
	 * 发送短信
	 */
	public void send(Message[] msges) throws SendException {
		AbstractSmsSender sender = getSender();
		if (sender != null) {
			for (int i = 0; i < msges.length; i++) {
				// Logging happens before sending, so messages are recorded even if the send then
				// fails.
				log(msges[i]);
			}
			sender.send(msges);
		}
	}

	// 判断是否能送短信
	public boolean canHandle(Message msg) {
		if (canSend && msg.getType().equals(SmsMessage.TYPE)) {
			return true;
		}
		return false;
	}

	protected void log(Message msg) {
		MessageLogEntity entity = new MessageLogEntity();
		entity.setContent(msg.getText());
		// Date.getMonth is zero-based, so adding 1 stores 1 to 12; for example, March gives 3.
		entity.setMonth(new Date().getMonth() + 1);
		String ps[] = msg.getTo();
		StringBuffer sb = new StringBuffer();
		// Numbers are joined with semicolons and no trailing separator, so for example a and b
		// become a;b; a null recipient array throws NullPointerException here.
		for (int i = 0; i < ps.length; i++) {
			if (i != ps.length - 1) {
				sb.append(ps[i]).append(";");
			}
			else {
				sb.append(ps[i]);
			}
		}
		entity.setPhoneNumbers(sb.toString());
		entity.setSendTime(new Timestamp(System.currentTimeMillis()));

		String userId = null;
		// Any exception while reading the current user is swallowed, leaving userId null.
		try {
			userId = ((User) Context.getContext().getAttribute(Context.USER)).getId();
		}
		catch (Exception ex) {

		}
		if (userId == null) {
			// 没有当前用户时记为系统发送
			userId = "sysmgr";
		}
		entity.setUserId(userId);
		try {
			getHibernateTemplate().save(entity);
		}
		catch (DataAccessException e) {
			// 记录日志是次之，不能影响真正的使用
			logger.error("短消息发送日志保存失败" + entity.toString(), e);
		}
	}

	public boolean isCanSend() {
		return canSend;
	}

	public void setCanSend(boolean canSend) {
		this.canSend = canSend;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

}
