package com.ralsarex.toptea.swp.iba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.domain.impl.UserGroupManagerImpl;
import com.ralsarex.toptea.sysmgr.SenderTest;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class IBAssessTest {

	private static Client client;

	@BeforeClass
	public static void start() {
		WebApp.start();
		String user = "insert into TF_TT_USERS(ID, NAME, MOBILE) values(?, ?, ?)";
		WebApp.update(user, "iba-s1", "Scorer", "13900000201");
		WebApp.update(user, "iba-m1", "Manager", "13900000202");
		WebApp.update(user, "iba-ib", "Integrator", "13900000203");
		((UserGroupManagerImpl) WebApp.bean("userGroupManager")).fireUserGroupChanged();
		client = WebApp.login();
	}

	private static String iba(String... nameValues) {
		return client.post("/iba/iba.do", nameValues);
	}

	private static Map<String, Object> row(String sql, Object... params) {
		return WebApp.query(sql, params).get(0);
	}

	@Test
	public void assessesAPartnerThroughAMonthlyCycle() {
		assertTrue(iba("method", "updateIBAEntry", "name", "iba-t1", "ibName", "Vendor", "pjName", "Pj9", "ibUserId", "iba-ib",
				"ibType", "jcs", "userId", "iba-s1", "userId", "iba-m1", "manager_iba-m1", "on", "userId", "admin",
				"grade", "0", "sn", "1", "caption", "quality", "description", "d1", "maxValue", "10", "isAdd", "false",
				"grade", "1", "sn", "2", "caption", "bonus", "description", "d2", "maxValue", "5", "isAdd", "true")
				.contains("保存成功"));
		Map<String, Object> table = row("select * from TF_TT_IBA_TABLE where NAME = 'iba-t1' and LAST = 1");
		String id = (String) table.get("ID");
		assertEquals(2, WebApp.query("select * from TF_TT_IBA_ENTRY where TID = ?", table.get("TID")).size());
		assertEquals(1, ((Number) row("select MANAGER from TF_TT_IBA_USER where IBA_ID = ? and USERID = 'iba-m1'", id)
				.get("MANAGER")).intValue());

		// lists: the logged-in user is one of the scorers
		assertTrue(iba("method", "showMyIBATable").contains("iba-t1"));
		assertTrue(iba("method", "showMyIBATableByType", "ibType", "jcs").contains("iba-t1"));
		assertFalse(iba("method", "showMyIBATableByType", "ibType", "ycs").contains("iba-t1"));
		assertTrue(iba("method", "showAllIBATable").contains("iba-t1"));

		iba("method", "startIBAT", "id", id);
		String cycle = IBAssessManager.getCycle();
		assertEquals(IBAssessManager.IBA_STATUS_RUNING, ((Number) row("select IBA_STATUS from TF_TT_IBA_STATUS"
				+ " where IBA_ID = ? and IBA_CYCLE = ?", id, cycle).get("IBA_STATUS")).intValue());
		// the scorers get an SMS naming the project; the manager among them does not
		assertTrue(SenderTest.submitsTo("13900000201").get(0).content.contains("合作厂商考核开始,请于5日下班前登录[运营管理系统]对[Pj9]"));
		assertEquals(0, SenderTest.submitsTo("13900000202").size());

		List<Map<String, Object>> entries = WebApp.query("select ID from TF_TT_IBA_ENTRY where TID = ? order by SN", table.get("TID"));
		assertTrue(iba("method", "markValue", "id", id, "cycle", cycle).contains((String) entries.get(1).get("ID")));
		iba("method", "updateIBAValue", "id", id, "cycle", cycle, "eid", (String) entries.get(0).get("ID"), "isAdd", "false",
				"_value", "3", "_info", "late", "eid", (String) entries.get(1).get("ID"), "isAdd", "true", "_value", "2", "_info", "good");
		assertEquals(-3f, ((Number) row("select VALUE from TF_TT_IBA_VALUE where EID = ? and USERID = 'admin'",
				entries.get(0).get("ID")).get("VALUE")).floatValue(), 0f);
		// deduction of 3 and bonus of 2 out of 100
		assertTrue(iba("method", "showIBATableValue", "id", id, "cycle", cycle).contains("<td>99</td>"));

		iba("method", "updateAffirm", "id", id, "cycle", cycle, "user", "user", "mind", "ok");
		assertEquals(3, ((Number) row("select USER_TYPE from TF_TT_IBA_LOG where IBA_ID = ? and OPERATE = '确认打分结束.ok'", id)
				.get("USER_TYPE")).intValue());

		iba("method", "adjustIBAT", "id", id, "cycle", cycle);
		assertEquals(IBAssessManager.IBA_STATUS_ADJUST, ((Number) row("select IBA_STATUS from TF_TT_IBA_STATUS"
				+ " where IBA_ID = ?", id).get("IBA_STATUS")).intValue());
		assertTrue(SenderTest.submitsTo("13900000203").get(0).content.startsWith(cycle + "[Pj9]考核项目打分结束,得分为99.0"));
		assertTrue(iba("method", "endIBAT", "id", id, "cycle", cycle).contains("考核结束, 得分 99"));
		assertEquals(IBAssessManager.IBA_STATUS_END, ((Number) row("select IBA_STATUS from TF_TT_IBA_STATUS"
				+ " where IBA_ID = ?", id).get("IBA_STATUS")).intValue());
		assertEquals(99f, ((Number) row("select VALUE from TF_TT_IBA_LOG where IBA_ID = ? and OPERATE = '月度考核结束'", id)
				.get("VALUE")).floatValue(), 0f);

		// a new version of the base information keeps the entries, integrator and type
		iba("method", "updateIBATable", "id", id, "name", "iba-t2", "ibName", "Vendor", "pjName", "Pj9", "enable", "true",
				"userId", "iba-s1", "manager", "false");
		table = row("select * from TF_TT_IBA_TABLE where ID = ? and LAST = 1", id);
		assertEquals("iba-t2", table.get("NAME"));
		assertEquals("iba-ib", table.get("IB_USERID"));
		assertEquals(2, WebApp.query("select * from TF_TT_IBA_ENTRY where TID = ?", table.get("TID")).size());
		// with no user marked as manager no manager values are sent
		iba("method", "updateIBATable", "id", id, "name", "iba-t3", "ibName", "Vendor", "pjName", "Pj9", "enable", "true",
				"userId", "iba-s1");
		assertEquals("iba-t3", row("select NAME from TF_TT_IBA_TABLE where ID = ? and LAST = 1", id).get("NAME"));
	}
}
