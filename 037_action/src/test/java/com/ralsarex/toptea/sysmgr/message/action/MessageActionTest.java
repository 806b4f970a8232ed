package com.ralsarex.toptea.sysmgr.message.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.domain.impl.UserGroupManagerImpl;
import com.ralsarex.toptea.sysmgr.SenderTest;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class MessageActionTest {

	@BeforeClass
	public static void start() {
		WebApp.start();
		WebApp.update("INSERT INTO TF_TT_USERS (ID, NAME, PASSWORD, MOBILE) VALUES ('oncall', '值班员', 'x', '13900000001')");
		((UserGroupManagerImpl) WebApp.bean("userGroupManager")).fireUserGroupChanged();
	}

	@Test
	public void sendsToTheMobilesOfTheUsers() {
		Client admin = WebApp.login();
		String page = admin.post("/message.do", "method", "sendSMSMessage", "userIds", "admin;oncall", "content", "机房温度过高");

		assertTrue(page, page.contains("短信已发送"));
		assertEquals("机房温度过高", SenderTest.submitsTo("13900000001").get(0).content);
		List<Map<String, Object>> log = WebApp.query("SELECT * FROM TL_TT_SMSLOG WHERE PHONENUMBERS = '13900000001'");
		assertEquals("admin", log.get(0).get("USERID"));
	}

	@Test
	public void withoutUsersOrContentNothingIsSent() {
		Client admin = WebApp.login();
		int sent = SenderTest.submitsTo("13900000001").size();
		admin.post("/message.do", "method", "sendSMSMessage", "content", "无接收人");
		assertEquals(500, admin.status());
		admin.post("/message.do", "method", "sendSMSMessage", "userIds", "oncall");
		assertEquals(500, admin.status());
		assertEquals(sent, SenderTest.submitsTo("13900000001").size());
	}
}
