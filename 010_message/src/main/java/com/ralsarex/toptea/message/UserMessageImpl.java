/*
 * Keeps instant messages in memory, keyed by a UUID-based id and linked to per-user lists in
 * user2msgs, where the empty-string key holds system messages. Every add overload turns its
 * lifetime into an absolute expiry in milliseconds and delegates to the long version. The first
 * add starts one background thread that periodically removes expired entries through
 * removeMessage. getMessage merges the system list with the current user's list from Context and
 * sorts the result by message time.
 */
package com.ralsarex.toptea.message;

import com.ralsarex.toptea.auc.User;
import com.ralsarex.toptea.context.Context;

import de.jbader.util.uuid.util.UUIDFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 用户即时消息的内存实现，过期消息由后台线程清理
 * </p>
 * 
 */

public class UserMessageImpl implements UserMessage, Runnable {
	private Log logger = LogFactory.getLog(this.getClass());

	public Map messages = Collections.synchronizedMap(new HashMap());

	public Map user2msgs = new HashMap();

	/**
	 * Default lifetime in seconds; 600 gives ten minutes once multiplied by 1000L.
	 */
	private final int DEFAULT_LIFT_LENGTH = 600;

	private int lifelength = DEFAULT_LIFT_LENGTH;

	private UUIDFactory uuidFactory = UUIDFactory.create();

	private boolean start = false;

	/**
	 * @param _lifelength
	 *            message的默认生命周期
	 */
	public void setLifelength(int _lifelength) {
		// Zero or negative lengths are rejected and the 600-second default is restored.
		if (_lifelength <= 0) {
			logger.warn(new StringBuffer("错误的生命周期").append(_lifelength)
					.toString());
			lifelength = DEFAULT_LIFT_LENGTH;
		} else {
			lifelength = _lifelength;
		}
	}

	private Comparator comparator = new Comparator() {
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			return false;
		}

		// Sorts ascending by getTime; any argument that is not a Message throws.
		public int compare(Object o1, Object o2) {
			if (o1 instanceof Message && o2 instanceof Message) {
				Message m1 = (Message) o1;
				Message m2 = (Message) o2;
				return m1.getTime() > m2.getTime() ? 1
						: (m1.getTime() < m2.getTime() ? -1 : 0);
			} else {
				throw new UnsupportedOperationException("参数类型错误");
			}
		}
	};

	/**
	 * overTime is an absolute epoch time in milliseconds, not a duration.
	 */
	public String addMessage(String[] userId, Message message, long overTime) {
		if (userId == null || userId.length == 0) {
			userId = new String[] { "" };
		}
		// 给消息赋一个唯一的ID
		String id = new String(uuidFactory.createUUID().getBytes());
		message.setId(id);
		for (int i = 0; i < userId.length; i++) {
			// One null or empty id collapses the whole array to the system key, so {"a", ""}
			// becomes {""} and "a" is not linked separately.
			if (userId[i] == null || userId[i].length() == 0) {
				// 含空用户时作为系统消息
				userId = new String[] { "" };
				break;
			}
		}
		// 设置了消息完成时间、关联的用户
		Entry e = new Entry(message, overTime, userId);
		messages.put(id, e);
		// 添加用户与消息的关联
		for (int i = 0; i < userId.length; i++) {
			synchronized (user2msgs) {
				List l = (List) user2msgs.get(userId[i]);
				if (l == null) {
					l = new ArrayList();
				}
				l.add(message);
				user2msgs.put(userId[i], l);
			}
		}
		// The flag is tested and set under this lock, so concurrent first calls start only one
		// sweeper thread.
		synchronized (this) {
			if (!start) {
				Thread t = new Thread(this);
				t.start();
				start = true;
			}
		}
		return id;
	}

	public String addMessage(String[] userId, Message message, Date overTime) {
		return addMessage(userId, message, overTime.getTime());
	}

	public String addMessage(String[] userId, Message message, int lifelength) {
		// The 1000L literal makes the product a long, so large second counts do not overflow int;
		// for example, 600 gives now + 600000.
		return addMessage(userId, message, System.currentTimeMillis()
				+ lifelength * 1000L);
	}

	public String addMessage(String[] userId, Message message) {
		return addMessage(userId, message, System.currentTimeMillis()
				+ lifelength * 1000L);
	}

	public String addMessage(Message message) {
		return addMessage(null, message, System.currentTimeMillis()
				+ lifelength * 1000L);
	}

	public String addMessageByMaxTime(String[] userId, Message message,
			long maxTime) {
		// The expiry is the earlier of maxTime and now plus the default lifetime.
		return addMessage(userId, message, Math.min(maxTime, System
				.currentTimeMillis()
				+ lifelength * 1000L));
	}

	public Message[] getMessage() {
		User user = (User) Context.getContext().getAttribute(Context.USER);
		if (user == null) {
			return new Message[0];
		}
		String userid = user.getId();
		List l = new ArrayList();
		synchronized (user2msgs) {
		List msgs = (List) user2msgs.get("");

		/* 系统消息 */
		if (msgs != null) {
			l.addAll(msgs);
		}

		/* 其他消息 */
		msgs = (List) user2msgs.get(userid);
		if (msgs != null) {
			l.addAll(msgs);
		}
		}

		Message[] messages = new Message[l.size()];
		l.toArray(messages);
		Arrays.sort(messages, comparator);
		return messages;
	}

	public void removeMessage(String messageId) {
		/* 对user2msgs的处理也需要synchronized */
		synchronized (user2msgs) {
			// The entry is removed and unlinked under the same lock that addMessage holds while
			// editing the lists.
			Entry e = (Entry) messages.remove(messageId);
			if (e == null) {
				return;
			}
			for (int i = 0; i < e.user.length; i++) {
				List l = (List) user2msgs.get(e.user[i]);
				if (l != null) {
					l.remove(e.msg);
				}
			}
		}
	}

	public void run() {
		Collection c;
		for (;;) {
			c = messages.values();
			// Iterating over an array snapshot lets removeMessage change the map during the sweep.
			Entry[] e = (Entry[]) c.toArray(new Entry[0]);
			for (int i = 0; i < e.length; i++) {
				if (e[i].overTime <= System.currentTimeMillis()) {
					removeMessage(e[i].msg.getId());
				}
			}
			try {
				// With a 30-second pause, a message may outlive its expiry by up to that long; an
				// interrupt is only logged, and the loop goes on.
				Thread.sleep(30000);
			} catch (InterruptedException ex) {
				logger.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * 消息及其过期时间、接收用户
	 * 
	 */
	private class Entry {
		private Message msg = null;

		private String[] user = null;

		private long overTime = 0;

		public Entry(Message msg, long overTime, String[] user) {
			this.msg = msg;
			this.overTime = overTime;
			this.user = user;
		}
	}

}
