package com.ralsarex.toptea.sysmgr.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

/** Grade rules, owner rules and saved views of 033_fm, as the admin keeps them through the pages. */
public class AlarmRulePagesTest {
	static MoInfo mo;
	static Client admin;

	@BeforeClass
	public static void start() {
		AlarmManagerTest.start();
		mo = AlarmManagerTest.mo("fmtest.rule", "rule host");
		admin = WebApp.login();
	}

	@Test
	public void aGradeRuleIsCreatedMovedAndDeleted() {
		String page = admin.post("/fm/alarmDefine.do", "method", "createDefineRule", "moId", mo.getId(), "source", "fmtest",
				"code", "pagerule", "originalGrades", "1", "originalGrades", "2", "mapGrade", "4", "remark", "raise fans");
		assertTrue(page, page.contains("创建成功"));
		List<Map<String, Object>> rules = WebApp.query("SELECT * FROM TD_TT_ALARM_GRADE_DEFINE WHERE CODE = 'pagerule'");
		assertEquals("1;2", rules.get(0).get("GRADES"));
		assertEquals("4", String.valueOf(rules.get(0).get("MAP_GRADE")));
		assertEquals("admin", rules.get(0).get("USER_ID"));
		String id = (String) rules.get(0).get("RULE_ID");
		page = admin.get("/fm/alarmDefine.do?method=viewAllRules");
		assertTrue(page, page.contains("<td>" + id + "</td>") && page.contains("raise fans"));

		assertTrue(admin.post("/fm/alarmDefine.do", "method", "modifyRulePriority", "id", id, "offset", "1").contains("修改成功"));
		admin.post("/fm/alarmDefine.do", "method", "deleteDefineRule", "id", id);
		assertEquals(0, WebApp.query("SELECT * FROM TD_TT_ALARM_GRADE_DEFINE WHERE RULE_ID = ?", id).size());
	}

	@Test
	public void anOwnerRuleIsAddedListedAndRemoved() {
		String page = admin.post("/fm/alarmOwnerRule.do", "method", "addRule", "moids", mo.getDotPath(), "alarmsourcevalue", "fmtest",
				"mogradevalue", "2", "resposiblepersonids", "admin", "remark", "night shift");
		assertTrue(page, page.contains("night shift"));
		List<Map<String, Object>> rules = WebApp.query("SELECT * FROM TD_TT_ALARM_OWNER_RULE WHERE REMARK = 'night shift'");
		assertEquals("admin", rules.get(0).get("OWNERS"));
		String id = (String) rules.get(0).get("ID");

		page = admin.post("/fm/alarmOwnerRule.do", "method", "removeRule", "ids", id);
		assertTrue(page, !page.contains("night shift"));
		assertEquals(0, WebApp.query("SELECT * FROM TD_TT_ALARM_OWNER_RULE WHERE ID = ?", id).size());
	}

	static String[] view(String... more) {
		String[] fields = { "viewName", "page view", "viewType", "0", "status", "1", "alarmGrade", "2", "alarmCategory", "0",
				"alarmTypeFirst", "0", "alarmState", "0", "alarmAckStatus", "-1", "alarmTransStatus", "0", "alarmSource", "fmview",
				"alarmPageSize", "50", "receivers", "fmviewer" };
		String[] all = new String[fields.length + more.length];
		System.arraycopy(more, 0, all, 0, more.length);
		System.arraycopy(fields, 0, all, more.length, fields.length);
		return all;
	}

	@Test
	public void aViewWithoutGradesOrCategoriesIsSavedAndChanged() {
		// the form with every grade and category box unticked
		String[] form = { "method", "createAlarmView", "alarmViewId", "", "viewName", "ungraded view", "viewType", "0", "status", "1",
				"alarmTypeFirst", "0", "alarmState", "0", "alarmAckStatus", "-1", "alarmTransStatus", "0", "alarmPageSize", "50" };
		String page = admin.post("/fm/alarmView.do", form);
		assertTrue(page, page.contains("操作成功"));
		form[1] = "updateAlarmView";
		form[3] = (String) WebApp.query("SELECT ID FROM TD_TT_ALARM_VIEW WHERE NAME = 'ungraded view'").get(0).get("ID");
		page = admin.post("/fm/alarmView.do", form);
		assertTrue(page, page.contains("操作成功"));
	}

	@Test
	public void aViewIsCreatedShownChangedAndDeleted() {
		for (int grade = 2; grade <= 3; grade++) {
			EventInfo e = AlarmManagerTest.event(mo, "viewed", grade, "grade " + grade + " in the view?");
			e.setSource("fmview");
			AlarmManagerTest.fm.alert(e);
		}
		String page = admin.post("/fm/alarmView.do", view("method", "createAlarmView"));
		assertTrue(page, page.contains("操作成功"));
		String id = (String) WebApp.query("SELECT ID FROM TD_TT_ALARM_VIEW WHERE NAME = 'page view'").get(0).get("ID");
		assertEquals("fmviewer", WebApp.query("SELECT * FROM TD_TT_ALARM_VIEW_AUTHORIZATION WHERE VIEW_ID = ?", id).get(0).get("ALLOW_PERSON"));

		page = admin.get("/fm/alarm.do?method=showAlarmView&viewId=" + id);
		assertTrue(page, page.contains("grade 2 in the view?") && !page.contains("grade 3 in the view?"));

		admin.post("/fm/alarmView.do", view("method", "updateAlarmView", "alarmViewId", id, "alarmPageSize", "20"));
		assertEquals("20", String.valueOf(WebApp.query("SELECT * FROM TD_TT_ALARM_VIEW WHERE ID = ?", id).get(0).get("ALARM_PAGE_SIZE")));
		admin.post("/fm/alarmView.do", "method", "deleteAlarmView", "alarmViewId", id);
		assertEquals(0, WebApp.query("SELECT * FROM TD_TT_ALARM_VIEW WHERE ID = ?", id).size());
	}
}
