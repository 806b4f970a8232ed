package com.ralsarex.toptea.sysmgr.opt.upload.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.UploadTest;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class UploadManagerActionTest {
	static final String ACTION = "/upload/upload.do?method=";

	@BeforeClass
	public static void start() {
		WebApp.start();
	}

	static Map<String, Object> row(String sql, Object... params) {
		return WebApp.query(sql, params).isEmpty() ? null : WebApp.query(sql, params).get(0);
	}

	@Test
	public void anAlarmSettingIsAddedChangedAndRemoved() {
		Client c = WebApp.login();
		c.post(ACTION + "saveFmConfig", "pageMode", "add", "kpiId", "FM-01-02-050-01", "moType", "ul50.host", "kpiName", "主机宕机",
				"alarmCode", "down");
		assertTrue(c.get(ACTION + "queryFmConfig").contains("主机宕机"));
		assertTrue(c.get(ACTION + "toModFmConfig&id=FM-01-02-050-01%7Cul50.host").contains("value=\"down\""));
		assertTrue(c.post(ACTION + "saveFmConfig", "pageMode", "modify", "configId", "FM-01-02-050-01|ul50.host|down", "kpiId",
				"FM-01-02-050-01", "moType", "ul50.host", "kpiName", "主机停机", "alarmCode", "down", "enabled", "on").contains("修改规则成功"));
		Map<String, Object> row = row("SELECT * FROM TD_UL_FM_CONFIG WHERE KPI_ID = 'FM-01-02-050-01'");
		assertEquals("主机停机", row.get("KPI_NAME"));
		assertEquals("0", String.valueOf(row.get("ENABLED")));
		assertEquals("192", String.valueOf(row.get("MAX_COUNT")));
		assertTrue(c.get(ACTION + "delFmConfig&id=FM-01-02-050-01%7Cul50.host%7Cdown").contains("删除了1条"));
	}

	@Test
	public void aPerformanceSettingIsAddedChangedAndRemoved() {
		Client c = WebApp.login();
		c.post(ACTION + "savePmConfig", "pageMode", "add", "kpiId", "PM-01-02-050-01", "moType", "ul50.host", "kpiName", "内存利用率",
				"cycle", "2", "expr", "EXPR=avg(${mem})", "minValue", "0", "maxValue", "1");
		assertTrue(c.get(ACTION + "queryPmConfig").contains("EXPR=avg(${mem})"));
		assertTrue(c.get(ACTION + "toModPmConfig&id=PM-01-02-050-01%7Cul50.host").contains("value=\"内存利用率\""));
		c.post(ACTION + "savePmConfig", "pageMode", "modify", "configId", "PM-01-02-050-01|ul50.host", "kpiId", "PM-01-02-050-02",
				"moType", "ul50.host", "kpiName", "内存利用率", "cycle", "3");
		Map<String, Object> row = row("SELECT * FROM TD_UL_PM_CONFIG WHERE MO_TYPE = 'ul50.host'");
		assertEquals("PM-01-02-050-02", row.get("KPI_ID"));
		assertEquals("3", String.valueOf(row.get("CYCLE")));
		assertTrue(c.get(ACTION + "delPmConfig&id=PM-01-02-050-02%7Cul50.host").contains("删除1条"));
	}

	@Test
	public void aDailyFileIsMadeAgainByHandAndLogged() throws Exception {
		MoInfo mo = UploadTest.mo("ul50.server");
		UploadTest.cpu(mo, UploadTest.day(-2).getTimeInMillis() + 3600000, "0.97");
		WebApp.update("INSERT INTO TD_UL_PM_CONFIG (MO_TYPE, KPI_ID, KPI_NAME, CYCLE, EXPR, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ul50.server', 'PM-00-00-050-01', '主机可用率', 1, 'EXPR=max(${cpu})', 1, 1)");
		String name = String.format("PERFM_571_%tY%<tm%<td_000_000.xml", UploadTest.day(-1));
		Client c = WebApp.login();
		assertTrue(c.get(ACTION + "createFile&fileType=PERFM_D&fileName=" + name).contains("生成文件"));
		assertEquals("0.97", UploadTest.idr("target/test-home/upload/tmp/PERFM_D/" + name, "Value"));
		assertTrue(c.get(ACTION + "queryLog&fileType=PERFM_D").contains(name));
		assertTrue(c.get(ACTION + "toDetailLog&fileName=" + name).contains("(手动)生成性能文件"));
		// the daily uploads of the other tests leave it out
		WebApp.update("DELETE FROM TD_UL_PM_CONFIG WHERE MO_TYPE = 'ul50.server'");
	}

	@Test
	public void anOrderFileIsAskedOfOvsd() {
		String page = WebApp.login().get(ACTION + "createFile&fileType=EVENT&fileName=EVENT_571_20240301_041_000.xml");
		assertTrue(page, page.contains("ovsd export 01 2024/03/01 10:30:00"));
	}

	@Test
	public void aMonthlyFileMadeByHandLeavesOutDisabledSettings() throws Exception {
		MoInfo mo = UploadTest.mo("ul50.store");
		UploadTest.cpu(mo, Timestamp.valueOf("2024-02-10 01:00:00").getTime(), "0.9");
		WebApp.update("INSERT INTO TD_UL_PM_CONFIG (MO_TYPE, KPI_ID, KPI_NAME, CYCLE, EXPR, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ul50.store', 'PM-00-00-050-02', '存储可用率', 2, 'EXPR=max(${cpu})', 1, 1),"
				+ " ('ul50.store', 'PM-00-00-050-03', '存储峰值', 2, 'EXPR=max(${cpu})', 1, 0)");
		String name = "PERFM_571_20240300_000_000.xml";
		assertTrue(WebApp.login().get(ACTION + "createFile&fileType=PERFM_M&fileName=" + name).contains("生成文件"));
		String file = new String(Files.readAllBytes(Paths.get("target/test-home/upload/tmp/PERFM_M/" + name)), "ISO-8859-1");
		assertTrue(file.contains("PM-00-00-050-02"));
		assertFalse(file.contains("PM-00-00-050-03"));
		WebApp.update("DELETE FROM TD_UL_PM_CONFIG WHERE MO_TYPE = 'ul50.store'");
	}
}
