package com.ralsarex.toptea.auc.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class AucActionTest {
	@BeforeClass
	public static void start() {
		WebApp.start();
	}

	private static String rept(Client c) {
		Matcher m = Pattern.compile("name=\"rept\" value=\"(\\d+)\"").matcher(c.get("/auc/logRule.jsp"));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void logout() {
		Client c = WebApp.login();
		String page = c.get("/auc/user.do?method=logout");
		assertTrue(page, page.contains("j_security_check"));
		assertTrue(c.get("/index.jsp").contains("j_security_check"));
		assertFalse(WebApp.query("select * from tl_tt_log where user_id = 'admin' and do_what = '用户注销'").isEmpty());
	}

	@Test
	public void addUpdateAndDeleteLogRules() {
		Client c = WebApp.login();
		// the page's form sends its text as UTF-8 in the query
		String page = c.submit("GET", "/auc/logRule.do", "UTF-8", "method", "addLogRule", "rept", rept(c), "logType", "auc",
				"userId", "admin", "objectCaption", "用户管理", "doWhat", "rule-7", "opResult", "1", "isLock", "1",
				"effectiveTime", "* * * * *", "note", "夜间告警");
		assertTrue(page, page.contains("添加日志规则成功"));
		List<Map<String, Object>> rows = WebApp.query("select * from tf_tt_logrule where do_what = 'rule-7'");
		assertEquals(1, rows.size());
		assertEquals("admin", rows.get(0).get("RULE_OP_USER"));
		assertEquals("用户管理", rows.get(0).get("OBJECT_CAPTION"));
		assertEquals("夜间告警", rows.get(0).get("NOTE"));
		String id = (String) rows.get(0).get("ID");

		page = c.submit("GET", "/auc/logRule.do", "UTF-8", "method", "updateLogRule", "rept", rept(c), "logRuleId", id,
				"logType", "auc", "doWhat", "修改角色", "opResult", "0");
		assertTrue(page, page.contains("修改日志规则成功"));
		Map<String, Object> row = WebApp.query("select * from tf_tt_logrule where id = ?", id).get(0);
		assertEquals("修改角色", row.get("DO_WHAT"));
		assertEquals(0, ((Number) row.get("IS_LOCK")).intValue());
		assertTrue(c.get("/auc/logRule.jsp").contains(id));

		page = c.post("/auc/logRule.do", "method", "deleteLogRule", "index", "1", "logRuleId0", id);
		assertTrue(page, page.contains("删除日志规则成功"));
		assertEquals(0, WebApp.query("select * from tf_tt_logrule where id = ?", id).size());
	}

	@Test
	public void resubmitWithAnotherTokenIsRefused() {
		Client c = WebApp.login();
		rept(c);
		String page = c.post("/auc/logRule.do", "method", "addLogRule", "rept", "1", "doWhat", "rule-9");
		assertTrue(page, page.contains("禁止重复提交"));
		assertEquals(0, WebApp.query("select * from tf_tt_logrule where do_what = 'rule-9'").size());
	}

	@Test
	public void theSameFormSubmittedTwiceAddsOneRule() {
		Client c = WebApp.login();
		String[] form = { "method", "addLogRule", "rept", rept(c), "doWhat", "rule-10" };
		assertTrue(c.post("/auc/logRule.do", form).contains("添加日志规则成功"));
		assertTrue(c.post("/auc/logRule.do", form).contains("禁止重复提交"));
		assertEquals(1, WebApp.query("select * from tf_tt_logrule where do_what = 'rule-10'").size());
	}
}
