package com.ralsarex.toptea.sysmgr.opt.uploadv28.action;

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

public class UploadManagerV28ActionTest {
	static final String ACTION = "/uploadv28/upload.do?method=";

	@BeforeClass
	public static void start() {
		WebApp.start();
	}

	static Map<String, Object> row(String sql) {
		return WebApp.query(sql).get(0);
	}

	@Test
	public void anAlarmSettingIsAddedChangedAndRemoved() {
		Client c = WebApp.login();
		c.post(ACTION + "saveFmConfig", "pageMode", "add", "kpiId", "FM-01-02-052-01", "moType", "ul52.host", "kpiName", "主机宕机",
				"alarmCode", "down");
		assertTrue(c.get(ACTION + "queryFmConfig").contains("主机宕机"));
		assertTrue(c.get(ACTION + "toModFmConfig&id=FM-01-02-052-01%7Cul52.host%7Cdown").contains("value=\"主机宕机\""));
		c.post(ACTION + "saveFmConfig", "pageMode", "modify", "configId", "FM-01-02-052-01|ul52.host|down", "kpiId", "FM-01-02-052-01",
				"moType", "ul52.host", "kpiName", "主机宕机", "alarmCode", "halt", "eventlevel", "3");
		assertEquals("3", String.valueOf(row("SELECT EVENTLEVEL FROM TD_UL_FM_CONFIG_uploadv28 WHERE ALARM_CODE = 'halt'").get("EVENTLEVEL")));
		assertTrue(c.get(ACTION + "delFmConfig&id=FM-01-02-052-01%7Cul52.host%7Chalt").contains("删除了1条"));
	}

	@Test
	public void aPerformanceSettingIsAddedChangedAndRemoved() {
		Client c = WebApp.login();
		c.post(ACTION + "savePmConfig", "pageMode", "add", "kpiId", "PM-01-02-052-01", "moType", "ul52.host", "kpiName", "内存利用率",
				"cycle", "2", "expr", "EXPR=avg(${mem})");
		assertTrue(c.get(ACTION + "queryPmConfig").contains("内存利用率"));
		assertTrue(c.get(ACTION + "toModPmConfig&id=PM-01-02-052-01%7Cul52.host").contains("value=\"EXPR=avg(${mem})\""));
		c.post(ACTION + "savePmConfig", "pageMode", "modify", "configId", "PM-01-02-052-01|ul52.host", "kpiId", "PM-01-02-052-01",
				"moType", "ul52.host", "kpiName", "内存利用率", "cycle", "1", "maxValue", "0.99");
		assertEquals("1", String.valueOf(row("SELECT CYCLE FROM TD_UL_PM_CONFIG_uploadv28 WHERE KPI_ID = 'PM-01-02-052-01'").get("CYCLE")));
		assertTrue(c.get(ACTION + "delPmConfig&id=PM-01-02-052-01%7Cul52.host").contains("删除1条"));
	}

	@Test
	public void aKqiSettingIsAddedChangedAndRemoved() {
		Client c = WebApp.login();
		c.post(ACTION + "saveQmConfig", "pageMode", "add", "kpiId", "KQI-052-01", "moType", "ul52.service", "kpiName", "业务成功率",
				"cycle", "1", "minValue", "0.9", "maxValue", "1");
		assertTrue(c.get(ACTION + "queryQmConfig").contains("业务成功率"));
		assertTrue(c.get(ACTION + "toModQmConfig&id=KQI-052-01").contains("value=\"ul52.service\""));
		c.post(ACTION + "saveQmConfig", "pageMode", "modify", "configId", "KQI-052-01", "kpiId", "KQI-052-02", "moType", "ul52.service",
				"kpiName", "业务成功率", "cycle", "2", "enabled", "on");
		Map<String, Object> row = row("SELECT * FROM TD_UL_QM_CONFIG_uploadv28 WHERE MO_ID = 'ul52.service'");
		assertEquals("KQI-052-02", row.get("KQI_ID"));
		assertEquals("0", String.valueOf(row.get("ENABLED")));
		assertTrue(c.get(ACTION + "delQmConfig&id=KQI-052-02").contains("删除1条"));
	}

	@Test
	public void aDailyFileIsMadeAgainByHandAndLogged() throws Exception {
		MoInfo mo = UploadTest.mo("ul52.server");
		UploadTest.cpu(mo, UploadTest.day(-3).getTimeInMillis() + 3600000, "0.96");
		WebApp.update("INSERT INTO TD_UL_PM_CONFIG_uploadv28 (MO_TYPE, KPI_ID, KPI_NAME, CYCLE, EXPR, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ul52.server', 'PM-00-00-052-01', '主机可用率', 1, 'EXPR=max(${cpu})', 1, 1)");
		String name = String.format("PERFM_571_%tY%<tm%<td_000_000.xml", UploadTest.day(-2));
		Client c = WebApp.login();
		assertTrue(c.get(ACTION + "createFile&fileType=PERFM_D&fileName=" + name).contains("生成文件"));
		assertEquals("0.96", UploadTest.idr("target/test-home/uploadv28/tmp/PERFM_D/" + name, "Value"));
		assertTrue(c.get(ACTION + "queryLog&fileType=PERFM_D").contains(name));
		assertTrue(c.get(ACTION + "toDetailLog&fileName=" + name).contains("(手动)生成性能文件"));
		// the page's form sends its text as UTF-8 in the query
		assertTrue(c.submit("GET", ACTION + "queryPmLog", "UTF-8", "kpiName", "主机可用率", "cycle", "1", "fileName", name).contains(mo.getId()));
		// the daily uploads of the other tests leave it out
		WebApp.update("DELETE FROM TD_UL_PM_CONFIG_uploadv28 WHERE MO_TYPE = 'ul52.server'");
	}

	@Test
	public void theUploadedAlarmsAreListed() {
		WebApp.update("INSERT INTO TL_UL_FM_LOG_uploadv28 (ALARM_ID, KPI_ID, KPI_NAME, CI_ID, VALUE, COUNT, LAST_TIME, FILE_NAME)"
				+ " VALUES ('ul52-alarm', 'FM-00-01-052-09', '主机宕机', ?, 1, 1, SYSDATE, 'FAULT_571_20240301_041_000.XML')", UploadTest.CI);
		String page = WebApp.login().submit("GET", ACTION + "queryFmLog", "UTF-8", "kpiName", "主机宕机", "ciId", UploadTest.CI);
		assertTrue(page, page.contains("FAULT_571_20240301_041_000.XML"));
	}

	@Test
	public void aReportIsAskedOfOvsdByHand() {
		String page = WebApp.login().get(ACTION + "createFile&fileType=RPTEV&fileName=RPTEV_571_20240301_000_000.xml");
		assertTrue(page, page.contains("ovsd report 202402 -mannual"));
	}

	@Test
	public void aMonthlyFileMadeByHandLeavesOutDisabledSettings() throws Exception {
		MoInfo mo = UploadTest.mo("ul52.store");
		UploadTest.cpu(mo, Timestamp.valueOf("2024-02-10 01:00:00").getTime(), "0.9");
		WebApp.update("INSERT INTO TD_UL_PM_CONFIG_uploadv28 (MO_TYPE, KPI_ID, KPI_NAME, CYCLE, EXPR, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ul52.store', 'PM-00-00-052-02', '存储可用率', 2, 'EXPR=max(${cpu})', 1, 1),"
				+ " ('ul52.store', 'PM-00-00-052-03', '存储峰值', 2, 'EXPR=max(${cpu})', 1, 0)");
		String name = "PERFM_571_20240300_000_000.xml";
		assertTrue(WebApp.login().get(ACTION + "createFile&fileType=PERFM_M&fileName=" + name).contains("生成文件"));
		String file = new String(Files.readAllBytes(Paths.get("target/test-home/uploadv28/tmp/PERFM_M/" + name)), "ISO-8859-1");
		assertTrue(file.contains("PM-00-00-052-02"));
		assertFalse(file.contains("PM-00-00-052-03"));
		WebApp.update("DELETE FROM TD_UL_PM_CONFIG_uploadv28 WHERE MO_TYPE = 'ul52.store'");
	}
}
