package com.ralsarex.toptea.sysmgr.subscribe;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.domain.impl.UserGroupManagerImpl;
import com.ralsarex.toptea.sysmgr.SenderTest;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.fm.util.AlarmUtil;
import com.ralsarex.toptea.test.WebApp;

import stubs.cmpp.CmppGateway;

public class SubscribeTest {
	static final String MOBILE = "13900000060";
	static MoInfo host;

	@BeforeClass
	public static void start() {
		WebApp.start();
		WebApp.update("MERGE INTO TF_TT_USERS (ID, NAME, PASSWORD, MOBILE) KEY(ID) VALUES ('duty60', '值班员', 'x', ?)", MOBILE);
		((UserGroupManagerImpl) WebApp.bean("userGroupManager")).fireUserGroupChanged();
		host = mo("subtest.host", "subscribed host");
	}

	/** An object of its own type under the root. */
	public static MoInfo mo(String type, String caption) {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		if (cm.findMetadataByType(type) == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType(type);
			meta.setCaption(type);
			cm.createMetadata(meta);
		}
		MoInfo mo = new MoInfo(cm.findMetadataByType(type), caption, null);
		mo.setDn(caption);
		mo.setAttributes(new Properties());
		return cm.createMo(mo);
	}

	/** Raises an alarm on the object, as the agents do. */
	public static String alert(MoInfo mo, String source, String content) {
		EventInfo e = new EventInfo();
		e.setMoId(mo.getId());
		e.setSource(source);
		e.setCode("c");
		e.setGrade(2);
		e.setContent(content);
		e.setTime(System.currentTimeMillis());
		return ((AlarmManager) WebApp.bean("alarmManager")).alert(e);
	}

	/** The SMS the stand-in gateway got for the mobile that hold the text, once there are some. */
	public static List<String> sms(String mobile, String text) throws InterruptedException {
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < 50 && found.isEmpty(); i++) {
			Thread.sleep(100);
			for (CmppGateway.Submit s : SenderTest.submitsTo(mobile)) {
				if (s.content.contains(text)) {
					found.add(s.content);
				}
			}
		}
		return found;
	}

	/** The rows of a query, once there are some (the subscription works on the event thread). */
	public static List<Map<String, Object>> rows(String sql, Object... params) throws InterruptedException {
		List<Map<String, Object>> rows = WebApp.query(sql, params);
		for (int i = 0; i < 50 && rows.isEmpty(); i++) {
			Thread.sleep(100);
			rows = WebApp.query(sql, params);
		}
		return rows;
	}

	static SubscribeEntity rule(String source, int remindPeriod) {
		SubscribeEntity rule = new SubscribeEntity();
		rule.setId(AlarmUtil.getUUID());
		rule.setUserId("admin");
		rule.setSource(source);
		rule.setIncludePaths(host.getId());
		rule.setEndHour(23);
		rule.setLogicMode(true);
		SubscribeStrategy strategy = new SubscribeStrategy();
		strategy.setRuleId(rule.getId());
		strategy.setExpression("0");
		strategy.setReceivers("duty60");
		strategy.setEndHour(23);
		strategy.setRemindPeriod(remindPeriod);
		rule.addStrategy(strategy);
		((SubscribeManager) WebApp.bean("subscribeManager")).addSubscribe(rule, "false");
		return rule;
	}

	@Test
	public void aMatchingAlarmIsSentToTheReceiversAndLogged() throws Exception {
		SubscribeEntity rule = rule("subtest-send", 0);
		String id = alert(host, "subtest-send", "disk full");
		assertEquals(1, sms(MOBILE, "disk full[BOMC]").size());
		List<Map<String, Object>> sent = rows("SELECT * FROM TF_TT_SUBSCRIBE_SEND WHERE ALARM_ID = ?", id);
		assertEquals(rule.getId(), sent.get(0).get("RULE_ID"));
		assertEquals("duty60", sent.get(0).get("RECEIVERS"));
	}

	@Test
	public void aDueReminderIsSentAgain() throws Exception {
		rule("subtest-remind", 30);
		String id = alert(host, "subtest-remind", "cpu busy");
		assertEquals(1, sms(MOBILE, "cpu busy").size());
		assertEquals(1, rows("SELECT * FROM TF_TT_SUBSCRIBE_REMIND WHERE ALARM_ID = ?", id).size());
		((AlarmRemindManager) WebApp.bean("subscribeManager")).checkRemind();
		assertEquals(1, sms(MOBILE, "cpu busy").size());

		WebApp.update("UPDATE TF_TT_SUBSCRIBE_REMIND SET LAST_REMIND_TIME = SYSDATE - 0.05 WHERE ALARM_ID = ?", id);
		((AlarmRemindManager) WebApp.bean("subscribeManager")).checkRemind();
		assertEquals(1, sms(MOBILE, "[告警提醒]").size());
		assertEquals("1", String.valueOf(WebApp.query("SELECT REMIND_COUNT FROM TF_TT_SUBSCRIBE_REMIND WHERE ALARM_ID = ?", id).get(0).get("REMIND_COUNT")));
	}
}
