package com.ralsarex.toptea.sysmgr.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.AucTest;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

/** The alarm and forecast pages of 033_fm (/fm/alarm.do, /fm/forecast.do), as the admin uses them. */
public class AlarmPagesTest {
	static MoInfo mo;
	static Client admin;

	@BeforeClass
	public static void start() {
		AlarmManagerTest.start();
		mo = AlarmManagerTest.mo("fmtest.page", "page host");
		admin = WebApp.login();
	}

	static String alert(String code, String content) {
		return AlarmManagerTest.fm.alert(AlarmManagerTest.event(mo, code, 2, content));
	}

	@Test
	public void theActiveAlarmsOfAPathAreListedAndCleared() {
		String id = alert("pagelist", "listed on the page");
		String page = admin.get("/fm/alarm.do?method=viewActiveAlarms&path=" + mo.getDotPath());
		assertTrue(page, page.contains("listed on the page"));
		assertTrue(page, page.contains(id));

		page = admin.post("/fm/alarm.do", "method", "removeAlarms", "alarmIds", id, "delMethod", "cleared on the page");
		assertTrue(page, page.contains("删除成功"));
		assertEquals("cleared on the page", AlarmManagerTest.row("TF_TT_ALARM_HIS", id).get("METHOD"));
	}

	@Test
	public void aForwardedAlarmIsListedAndClearedWithItsWorkOrder() {
		String id = alert("pageforwarded", "forwarded on the page");
		WebApp.update("UPDATE TF_TT_ALARM SET WORK_ID = 'wo-page' WHERE ALARM_ID = ?", id);
		String page = admin.get("/fm/alarm.do?method=viewActiveAlarms&path=" + mo.getDotPath());
		int link = page.indexOf("含已派单告警");
		page = admin.get("/fm/" + page.substring(page.lastIndexOf("href=\"", link) + 6, page.lastIndexOf('"', link)));
		assertTrue(page, page.contains("forwarded on the page") && page.contains("wo-page"));

		admin.post("/fm/alarm.do", "method", "removeAlarms", "alarmIds", id, "delMethod", "done", "workId", "wo-page");
		assertEquals("wo-page", AlarmManagerTest.row("TF_TT_ALARM_HIS", id).get("WORK_ID"));
	}

	@Test
	public void theSecondPageShowsTheAlarmsAfterTheFirst() {
		MoInfo paged = AlarmManagerTest.mo("fmtest.page", "paged host");
		for (int i = 0; i < 3; i++) {
			AlarmManagerTest.fm.alert(AlarmManagerTest.event(paged, "paged" + i, 2, "paged alarm " + i));
		}
		String list = "/fm/alarm.do?method=viewActiveAlarms&initial=2&path=" + paged.getDotPath() + "&page=";
		String first = admin.get(list + 0);
		String second = admin.get(list + 1);
		for (int i = 0; i < 3; i++) {
			assertTrue(first + second, first.contains("paged alarm " + i) != second.contains("paged alarm " + i));
		}
	}

	@Test
	public void anAdviceIsSavedShownWithItsAlarmAndRemoved() {
		String id = alert("pageadvice", "fan stopped");
		// the form of a new advice as the browser sends it from its GBK page: its hidden fields and what the user types
		String form = admin.get("/fm/alarm.do?method=newCode");
		List<String> fields = new ArrayList<String>();
		for (Matcher m = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form); m.find();) {
			fields.addAll(Arrays.asList(m.group(1), m.group(2)));
		}
		fields.addAll(Arrays.asList("source", "fmtest", "code", "pageadvice", "title", "风扇", "description", "the fan", "advice",
				"更换风扇", "pattern", "fan.*", "regexCheck", "true"));
		admin.submit("POST", "/fm/alarm.do", "GBK", fields.toArray(new String[0]));
		List<Map<String, Object>> codes = WebApp.query("SELECT * FROM TD_TT_ALARM_CODE WHERE CODE = 'pageadvice' AND TITLE = '风扇'");
		assertEquals("/fan.*/", codes.get(0).get("PATTERN"));
		String codeId = (String) codes.get(0).get("ID");

		assertTrue(admin.get("/fm/alarm.do?method=getAlarmDetail&id=" + id).contains("更换风扇"));
		assertTrue(admin.get("/fm/alarm.do?method=getAdvices&id=" + id + "&mainType=0").contains("更换风扇"));
		assertTrue(admin.get("/fm/alarm.do?method=getAllCodes").contains("method=modifyAdvice&id=" + codeId));
		assertTrue(admin.get("/fm/alarm.do?method=modifyAdvice&id=" + codeId).contains("value=\"fan.*\""));
		assertTrue(admin.get("/fm/alarm.do?method=newAdvice&id=" + id + "&mainType=0").contains("value=\"fan stopped\""));

		admin.get("/fm/alarm.do?method=removeAdvice&id=" + codeId);
		assertEquals(0, WebApp.query("SELECT * FROM TD_TT_ALARM_CODE WHERE ID = ?", codeId).size());
	}

	@Test
	public void aUserWhoMayNotReadTheObjectGetsNoAlarmDetail() {
		String id = alert("pagehidden", "detail of a hidden object");
		AucTest.createUser("fmpage-none", "none-pass");
		Client none = WebApp.login("fmpage-none", "none-pass");
		String page = none.get("/fm/alarm.do?method=getAlarmDetail&id=" + id);
		assertEquals(200, none.status());
		assertTrue(page, page.contains("<th>内容</th>") && !page.contains("detail of a hidden object"));
	}

	@Test
	public void aMergeKeywordIsSavedAndListed() {
		String page = admin.post("/fm/alarm.do", "method", "saveKeywords", "allkeyword", "link down", "moid", mo.getId(), "isRegExpr", "1");
		assertTrue(page, page.contains("saved") && page.contains("link down"));
		List<Map<String, Object>> rows = WebApp.query("SELECT * FROM TF_TT_ALARM_UNITE_KEYWORDS WHERE ALARM_KEYWORD = 'link down'");
		assertEquals(mo.getId(), rows.get(0).get("MO_ID"));
		assertEquals("admin", rows.get(0).get("USER_ID"));
	}

	@Test
	public void forecastsHaveTheirOwnList() {
		AlarmManager forecasts = (AlarmManager) WebApp.bean("forecastManager");
		forecasts.alert(AlarmManagerTest.event(mo, "pageforecast", 2, "disk fills in a week"));
		String page = admin.get("/fm/forecast.do?method=viewActiveAlarms&path=" + mo.getDotPath());
		assertTrue(page, page.contains("disk fills in a week"));
		assertTrue(page, page.contains("action=\"forecast.do\""));
	}
}
