package com.ralsarex.toptea.sysmgr.transmit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmEventObject;
import com.ralsarex.toptea.sysmgr.fm.AlarmFilterInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.subscribe.SubscribeTest;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

import stubs.transmit.WorkOrderTransmitter;

public class TransmitterTest {
	static final String ACTION = "/transmit/transmit.do?method=";
	static MoInfo host;

	@BeforeClass
	public static void start() {
		WebApp.start();
		host = SubscribeTest.mo("transmit.host", "forwarded host");
	}

	/** The stand-in's order for the alarm, once it has one (the forwarding works on the event thread). */
	static WorkOrderTransmitter.Work work(String alarmId, String status) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			for (WorkOrderTransmitter.Work w : ((WorkOrderTransmitter) WebApp.bean("workOrderTransmitter")).getWorks()) {
				if (w.alarmId.equals(alarmId) && w.status.equals(status)) {
					return w;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	static Map<String, Object> rule(String source) {
		List<Map<String, Object>> rows = WebApp.query("SELECT * FROM TD_TT_OUTGOING_RULE WHERE SOURCE = ? ORDER BY PRIORITY", source);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Test
	public void aMatchingAlarmIsForwardedAndItsOrderCompletedWhenCleared() throws Exception {
		Client admin = WebApp.login();
		String page = admin.post(ACTION + "addTransmitterRule", "moId", host.getId(), "source", "transmit", "grades", "2",
				"receiver", "workorder", "param", "flow-7");
		assertTrue(page, page.contains("前转规则已保存 " + host.getId()));
		assertEquals("admin", rule("transmit").get("USER_ID"));
		assertTrue(admin.get(ACTION + "getTransmitterRules").contains("flow-7"));

		String id = SubscribeTest.alert(host, "transmit", "port down");
		WorkOrderTransmitter.Work work = work(id, "1");
		assertEquals("flow-7", work.parameter);
		assertEquals(1, SubscribeTest.rows("SELECT * FROM TF_TT_ALARM WHERE ALARM_ID = ? AND WORK_ID = ?", id, work.id).size());

		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setAlarmIds(new String[] { id });
		((AlarmManager) WebApp.bean("alarmManager")).dischargeAlarm(filter, "admin", "fixed");
		assertEquals(work, work(id, "3"));
		((AlarmCleanerTask) WebApp.bean("alarmCleanerTask")).run();
		assertTrue(!((WorkOrderTransmitter) WebApp.bean("workOrderTransmitter")).getWorks().contains(work));
	}

	@Test
	public void rulesOfAnObjectAreReorderedChangedAndRemoved() {
		Client admin = WebApp.login();
		admin.post(ACTION + "addTransmitterRule", "moId", host.getId(), "source", "order1", "grades", "1", "receiver", "workorder");
		admin.post(ACTION + "addTransmitterRule", "moId", host.getId(), "source", "order2", "grades", "1", "receiver", "workorder");
		String first = (String) rule("order1").get("ID");
		String second = (String) rule("order2").get("ID");
		int top = ((Number) rule("order1").get("PRIORITY")).intValue();
		assertEquals(top + 1, ((Number) rule("order2").get("PRIORITY")).intValue());

		admin.get(ACTION + "upgradeTransmitterRule&id=" + second);
		assertEquals(top, ((Number) rule("order2").get("PRIORITY")).intValue());
		admin.get(ACTION + "degradeTransmitterRule&id=" + second);
		assertEquals(top + 1, ((Number) rule("order2").get("PRIORITY")).intValue());

		admin.post(ACTION + "addTransmitterRule", "ruleId", first, "moId", host.getId(), "source", "order3", "grades", "1", "receiver", "workorder");
		assertEquals(first, rule("order3").get("ID"));
		assertEquals(top, ((Number) rule("order3").get("PRIORITY")).intValue());
		admin.get(ACTION + "removeTransmitterRule&id=" + first);
		assertEquals(null, rule("order3"));
	}

	@Test
	public void anAlarmIsForwardedToTheTransmitterAnEventNames() throws Exception {
		String id = SubscribeTest.alert(host, "named", "fan failed");
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("alarm", ((AlarmManager) WebApp.bean("alarmManager")).getAlarmById(id));
		message.put("receiver", "workorder");
		((TopicEventCenter) WebApp.bean("topicEventCenter")).publishEvent("alarmDefine", new AlarmEventObject(this, 7, message));
		assertEquals(null, work(id, "1").parameter);
	}
}
