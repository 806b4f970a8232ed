package com.ralsarex.toptea.sysmgr.subscribe.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.domain.impl.UserGroupManagerImpl;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.subscribe.SubscribeTest;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class SubscribeActionTest {
	static final String MOBILE = "13900000061";
	static final String ACTION = "/subscribe/subscribe.do?method=";
	static MoInfo host;

	@BeforeClass
	public static void start() {
		WebApp.start();
		WebApp.update("MERGE INTO TF_TT_USERS (ID, NAME, PASSWORD, MOBILE) KEY(ID) VALUES ('duty61', '值班员', 'x', ?)", MOBILE);
		((UserGroupManagerImpl) WebApp.bean("userGroupManager")).fireUserGroupChanged();
		host = SubscribeTest.mo("subaction.host", "subscribed by page");
	}

	static Map<String, Object> rule(String source) {
		return WebApp.query("SELECT * FROM TD_TT_SUBSCRIBE WHERE SOURCE = ?", source).get(0);
	}

	@Test
	public void aSavedRuleIsListedAndSendsItsAlarms() throws Exception {
		Client admin = WebApp.login();
		String page = admin.post(ACTION + "addUserSubscribe", "moList", host.getId(), "source", "subaction",
				"strategyIds", "0_0;;", "receivers_0_0", "duty61", "isSend", "true");
		assertTrue(page, page.contains("订阅规则已保存"));
		String id = (String) rule("subaction").get("ID");
		assertEquals("admin", rule("subaction").get("USERID"));
		assertEquals("duty61", WebApp.query("SELECT RECEIVERS FROM TD_TT_SUBSCRIBE_STRATEGY WHERE RULE_ID = ?", id).get(0).get("RECEIVERS"));
		assertEquals(1, SubscribeTest.sms(MOBILE, "[admin][BOMC]用户在BOMC中为您添加了一条告警短信订阅规则").size());
		assertTrue(admin.get(ACTION + "getUserSubscribes").contains(id));

		SubscribeTest.alert(host, "subaction", "link down");
		assertEquals(1, SubscribeTest.sms(MOBILE, "link down[BOMC]").size());
	}

	@Test
	public void aRuleWithOnlyItsDirectStrategyIsSaved() {
		Client admin = WebApp.login();
		String page = admin.submit("POST", ACTION + "addUserSubscribe", "GBK", "moList", host.getId(), "source", "subaction5",
				"strategyIds", "0_0", "receivers_0_0", "duty61");
		assertTrue(page, page.contains("订阅规则已保存"));
		assertEquals("duty61", WebApp.query("SELECT RECEIVERS FROM TD_TT_SUBSCRIBE_STRATEGY WHERE RULE_ID = ?", rule("subaction5").get("ID")).get(0).get("RECEIVERS"));
	}

	@Test
	public void aRuleIsChangedAndRemoved() {
		Client admin = WebApp.login();
		admin.post(ACTION + "addUserSubscribe", "moList", host.getId(), "source", "subaction2", "strategyIds", "0_0;;", "receivers_0_0", "duty61");
		String id = (String) rule("subaction2").get("ID");
		admin.post(ACTION + "addUserSubscribe", "subscribeId", id, "moList", host.getId(), "source", "subaction3",
				"strategyIds", "0_0;1_0;", "receivers_0_0", "duty61", "timeUnit_1_0", "1", "timeInterval_1_0", "2", "count_1_0", "5", "receivers_1_0", "admin");
		assertEquals(id, rule("subaction3").get("ID"));
		assertEquals("1:1:2:5", WebApp.query("SELECT EXPRESSION FROM TD_TT_SUBSCRIBE_STRATEGY WHERE RULE_ID = ? AND TYPE = 1", id).get(0).get("EXPRESSION"));

		admin.post(ACTION + "addUserSubscribe", "moList", host.getId(), "source", "subaction4", "strategyIds", "0_0;;", "receivers_0_0", "duty61");
		String other = (String) rule("subaction4").get("ID");
		String page = admin.get(ACTION + "removeSubscribe&ids=" + id);
		assertTrue(page, page.contains(other) && !page.contains(id));
		assertEquals(0, WebApp.query("SELECT * FROM TD_TT_SUBSCRIBE WHERE ID = ?", id).size());
		assertEquals(0, WebApp.query("SELECT * FROM TD_TT_SUBSCRIBE_STRATEGY WHERE RULE_ID = ?", id).size());
	}
}
