/*
 * Receives packets published under this class's name and reassigns ResourceGroup objects to the
 * reporting host. init subscribes a listener, so setEventCenter must come first; parseEvent also
 * needs setCm and setAm. Each packet's data is split into lines of addresses. Every ResourceGroup
 * whose ip is listed but whose host differs is cloned, pointed at the sending host, saved through
 * the ConfigManager and reported as a minor alarm. Script generation is inherited from
 * PerlDeployer, and getTopic returns the same topic the listener subscribes to.
 */
package com.ralsarex.toptea.sysmgr.opt.base.deploy;

import com.ralsarex.toptea.sysmgr.agent.Information;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceOrder;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.Listener;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public final class HaDeployer extends PerlDeployer {
	/**
	 * Fully qualified class name, used both as the subscription topic in init and as getTopic's
	 * result.
	 */
	public static final String TOPIC = HaDeployer.class.getName();
	private TopicEventCenter eventCenter = null;
	private ConfigManager cm = null;
	private AlarmManager am;
	private Category logger = Category.getInstance(getClass());

	public void init() {
		// The listener accepts every event on the topic. onEvent logs a RuntimeException and
		// rethrows it, so the event center's caller still sees the failure.
		Listener listener = new Listener() {
			public String getId() {
				return this.toString();
			}

			public void onEvent(EventObject event) {
				try{
					if (logger.isDebugEnabled()) {
						logger.debug("get event " + event);
					}
					parseEvent(event);
				}
				catch (RuntimeException es) {
					logger.warn("ha\u89e3\u6790\u5931\u8d25", es);
					throw es;
				}
			}

			public boolean accepts(EventObject event) {
				return true;
			}
		};
		this.eventCenter.addListener(TOPIC, listener);
	}

	private void parseEvent(EventObject event) {
		// Non-Packet events are logged and ignored.
		if (!(event instanceof Packet)) {
			this.logger.warn("event is not Packet,is "
					+ event.getClass().getName());
			return;
		}
		Packet packet = (Packet) event;
		String hostId = packet.getHostId();
		// Lines are kept untrimmed and compared verbatim with each group's ip attribute, so
		// surrounding spaces on a line prevent a match.
		List IPList = getLines(packet.getData());
		logger.debug(IPList);
		MoInfo host = this.cm.findMoById(hostId);
		if (host == null) {
			this.logger.error("host not found,id is " + hostId);
			return;
		}
		if (this.logger.isDebugEnabled()) {
			this.logger.debug("\u53d1\u9001\u4e8b\u4ef6\u7684\u4e3b\u673a\u4e3a\uff1a"
					+ host.getCaption() + ",id \u4e3a:" + host.getDotId());
		}
		// With no ResourceGroup objects at all, the method logs and returns.
		MoInfo[] moes = this.cm.findMoByType("ResourceGroup");
		if (moes.length == 0) {
			this.logger.error("在资源组中未找到任何对象！");
			return;
		}
		for (int i = 0; i < moes.length; ++i) {
			String ip = moes[i].getAttribute("ip");
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("找到资源组:" + moes[i].getCaption());
			}
			// Skips a group whose ip was not reported, or that already points at the sending host.
			if (!IPList.contains(ip)
					|| moes[i].getAttribute("host")
							.equals(host.getDotId()))
				continue;
			// The old host caption is read before the update so the alarm text can name the
			// previous host.
			String oldHostCaption = this.cm.getMoAttribute(moes[i],
					"host.caption");

			// The host attribute is set on a clone, which is then passed to updateMo. If cloning
			// fails, the method returns and the remaining groups are not processed.
			try {
				moes[i] = (MoInfo) moes[i].clone();
			} catch (CloneNotSupportedException e) {
				this.logger.warn("", e);
				return;
			}
			moes[i].setAttribute("host", host.getDotId());
			this.cm.updateMo(moes[i]);
			// Alarm failures are only logged, so the loop continues with the next group.
			EventInfo ei = new EventInfo();
			ei.setCode("HA_host_changed");
			ei.setContent("资源组[" + moes[i].getCaption() + "]由主机["
					+ oldHostCaption + "]切换到[" + host + "]");
			ei.setMoId(moes[i].getDotId());
			ei.setSource("HA");
			ei.setTime(System.currentTimeMillis());
			ei.setGrade(AlarmManager.GRADE_MINOR);
			try {
				this.am.alert(ei);
			} catch (Exception e) {
				this.logger.error(e.getMessage(), e);
			}
			// The attribute is read after the update, so this message shows the new host id.
			if (this.logger.isDebugEnabled())
				this.logger.debug("切换资源组" + moes[i].getCaption() + "的主机"
						+ moes[i].getAttribute("host") + "到" + host);
		}
	}

	private List getLines(String data) {
		StringTokenizer st = new StringTokenizer(data, "\r\n");
		List list = new ArrayList();
		while (st.hasMoreTokens()) {
			String strTmp = st.nextToken();
			if (strTmp.trim().length() <= 0)
				continue;
			list.add(strTmp);
		}
		return list;
	}

	protected String getTopic(ServiceOrder order, Information serviceInfo) {
		return TOPIC;
	}

	public void setEventCenter(TopicEventCenter eventCenter) {
		this.eventCenter = eventCenter;
	}

	public void setCm(ConfigManager cm) {
		this.cm = cm;
	}

	public void setAm(AlarmManager am) {
		this.am = am;
	}
}
