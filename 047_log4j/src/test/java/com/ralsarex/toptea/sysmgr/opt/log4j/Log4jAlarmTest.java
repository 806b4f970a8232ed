package com.ralsarex.toptea.sysmgr.opt.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.LogFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.WebApp;

public class Log4jAlarmTest {
	@BeforeClass
	public static void start() {
		WebApp.start();
	}

	static List<Map<String, Object>> await(String sql, Object... params) throws InterruptedException {
		List<Map<String, Object>> rows = WebApp.query(sql, params);
		for (int i = 0; i < 50 && rows.isEmpty(); i++) {
			Thread.sleep(100);
			rows = WebApp.query(sql, params);
		}
		return rows;
	}

	@Test
	public void anErrorOfTheProgramBecomesAnAlarmOnItsModule() throws Exception {
		LogFactory.getLog(Log4jAlarmTest.class).error("log4jtest store failed", new IOException("log4jtest disk gone"));
		List<Map<String, Object>> rows = await("select * from TF_TT_ALARM where SOURCE = 'log4j' and ALARM_CONTENT like 'log4jtest store failed%'");
		assertEquals(1, rows.size());
		Map<String, Object> alarm = rows.get(0);
		assertEquals("IOException", alarm.get("ALARM_CODE"));
		assertEquals("3", String.valueOf(alarm.get("ALARM_CURRENTGRADE")));
		assertTrue(((String) alarm.get("ALARM_CONTENT")).contains("由于: log4jtest disk gone"));
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MoInfo module = cm.findMoByDn("com.ralsarex.toptea.sysmgr.opt.log4j");
		assertEquals(module.getDotId(), alarm.get("MO_ID"));
		assertEquals("log4j", module.getCaption());
		assertEquals("toptea", cm.findMoByDn("com.ralsarex.toptea").getType().getType());

		LogFactory.getLog(Log4jAlarmTest.class).warn("log4jtest slow");
		rows = await("select * from TF_TT_ALARM where SOURCE = 'log4j' and ALARM_CONTENT like 'log4jtest slow%'");
		assertEquals("1", String.valueOf(rows.get(0).get("ALARM_CURRENTGRADE")));
		assertEquals("-1", rows.get(0).get("ALARM_CODE"));
		LogFactory.getLog(Log4jAlarmTest.class).info("log4jtest started");
		Thread.sleep(500);
		assertTrue(WebApp.query("select * from TF_TT_ALARM where ALARM_CONTENT like 'log4jtest started%'").isEmpty());
	}
}
