package com.ralsarex.toptea.sysmgr.opt.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.UpdateException;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.PerfConfigInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadPerfInfo;
import com.ralsarex.toptea.test.WebApp;

public class UploadTest {
	/** a configuration item known to OVSD */
	public static final String CI = "AB-CDE-F12-a1b2c3";
	static ConfigManager cm;

	@BeforeClass
	public static void start() {
		WebApp.start();
		cm = (ConfigManager) WebApp.bean("configManager");
		if (WebApp.query("SELECT * FROM uovsd.ITSM_CONFIGURATION_VIEW WHERE SEARCHCODE = ?", CI).isEmpty()) {
			WebApp.update("INSERT INTO uovsd.ITSM_CONFIGURATION_VIEW (SEARCHCODE, NAME, DELSTATUS) VALUES (?, '核心交换机', '在用')", CI);
		}
	}

	/** an object of a new type, with the stored performance "cpu" and the attributes CI_ID and location */
	public static MoInfo mo(String type) {
		start();
		MetadataInfo meta = new MetadataInfo();
		meta.setType(type);
		meta.setCaption(type);
		PerformanceMetadata cpu = new PerformanceMetadata();
		cpu.setName("cpu");
		cpu.setCaption("CPU");
		cpu.setStore(true);
		cpu.setStoreType((byte) 1);
		meta.addPerformanceMetadata(cpu);
		cm.createMetadata(meta);
		MoInfo mo = new MoInfo(cm.findMetadataByType(type), type, null);
		Properties attributes = new Properties();
		attributes.setProperty("CI_ID", CI);
		attributes.setProperty("location", "01-02-00-001");
		mo.setAttributes(attributes);
		return cm.createMo(mo);
	}

	/** a value of the object's cpu at the time */
	public static void cpu(MoInfo mo, long time, String value) {
		WebApp.update("INSERT INTO TF_TT_PERFORMANCE (MO_ID, TIME, " + mo.getType().getPerformance("cpu").getFieldName()
				+ ") VALUES (?, ?, ?)", mo.getId(), new Timestamp(time), value);
	}

	/** midnight, days from today */
	public static Calendar day(int days) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, days);
		return c;
	}

	/** the text of each element of the first IDR record of an upload file */
	public static String idr(String file, String element) throws Exception {
		Element idr = (Element) new SAXBuilder().build(new File(file)).getRootElement().getChildren().get(0);
		return idr.getChildText(element, IdrElement.idrNs);
	}

	@Test
	public void theFaultUploadWritesTheAlarmsOfTheLastCycle() throws Exception {
		MoInfo mo = mo("ultest.switch");
		WebApp.update("INSERT INTO TD_UL_FM_CONFIG (MO_TYPE, KPI_ID, KPI_NAME, ALARM_CODE, EVENTLEVEL, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ultest.switch', 'FM-00-01-001-01', '端口故障', 'port', 2, 1, 1)");
		// the cycle the task uploads: the last whole quarter of an hour that ended 15 minutes ago
		long cycle = (System.currentTimeMillis() - 15 * 60000) / 900000 * 900000;
		EventInfo e = new EventInfo();
		e.setMoId(mo.getId());
		e.setSource("ultest");
		e.setCode("port");
		e.setGrade(2);
		e.setContent("端口down");
		e.setTime(cycle + 60000);
		String id = ((AlarmManager) WebApp.bean("alarmManager")).alert(e);
		WebApp.update("DELETE FROM TF_UL_SCHEDULE WHERE TYPE = 'FAULT'");
		((FMUploadTask) WebApp.bean("fmUploadTask")).run();

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(cycle);
		String name = String.format("FAULT_571_%tY%<tm%<td_%03d_000.xml", c, c.get(Calendar.HOUR_OF_DAY) * 4 + c.get(Calendar.MINUTE) / 15);
		String file = "target/test-home/upload/FAULT/" + name;
		assertEquals("端口故障", idr(file, "KPIName"));
		assertEquals(CI, idr(file, "CIID"));
		assertEquals("端口down", idr(file, "Desc"));
		List<Map<String, Object>> log = WebApp.query("SELECT * FROM TL_UL_FM_LOG WHERE ALARM_ID = ?", id);
		assertEquals(name.toUpperCase(), log.get(0).get("FILE_NAME"));
		assertEquals(new Timestamp(cycle + 15 * 60000), WebApp.query("SELECT BEGIN_TIME FROM TF_UL_SCHEDULE WHERE TYPE = 'FAULT'").get(0).get("BEGIN_TIME"));
		// the same cycle once more: the alarm, now in the cache, goes on and is counted twice
		WebApp.update("UPDATE TF_UL_SCHEDULE SET BEGIN_TIME = ? WHERE TYPE = 'FAULT'", new Timestamp(cycle));
		((FMUploadTask) WebApp.bean("fmUploadTask")).run();
		assertEquals("2", idr(file, "Count"));
	}

	@Test
	public void theDailyUploadWritesYesterdaysValues() throws Exception {
		MoInfo mo = mo("ultest.host");
		cpu(mo, day(-1).getTimeInMillis() + 3600000, "0.95");
		WebApp.update("INSERT INTO TD_UL_PM_CONFIG (MO_TYPE, KPI_ID, KPI_NAME, CYCLE, EXPR, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ultest.host', 'PM-00-01-002-01', 'CPU利用率', 1, 'EXPR=avg(${cpu})', 1, 1)");
		WebApp.update("DELETE FROM TF_UL_SCHEDULE WHERE TYPE = 'PERFM_D'");
		((PMUploadTask) WebApp.bean("pmDailyUploadTask")).run();

		String name = String.format("PERFM_571_%tY%<tm%<td_000_000.xml", day(0));
		String file = "target/test-home/upload/PERFM_D/" + name;
		assertEquals("CPU利用率", idr(file, "KPIName"));
		assertEquals("0.95", idr(file, "Value"));
		assertEquals("9", String.valueOf(WebApp.query("SELECT CREATE_STATUS FROM TL_UL_LOG WHERE FILE_NAME = ?", name).get(0).get("CREATE_STATUS")));
		assertEquals(1, WebApp.query("SELECT * FROM TL_UL_PM_LOG WHERE MO_ID = ? AND FILE_NAME = ?", mo.getId(), name.toUpperCase()).size());
	}

	@Test
	public void theMonthlyUploadWritesLastMonthsValues() throws Exception {
		MoInfo mo = mo("ultest.disk");
		Calendar month = day(0);
		month.set(Calendar.DATE, 1);
		month.add(Calendar.MONTH, -1);
		cpu(mo, month.getTimeInMillis() + 3600000, "0.9");
		// the monthly value, and the quarterly one that goes with it in the first month of a quarter
		WebApp.update("INSERT INTO TD_UL_PM_CONFIG (MO_TYPE, KPI_ID, KPI_NAME, CYCLE, EXPR, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ultest.disk', 'PM-00-01-003-01', '磁盘可用率', 2, 'EXPR=max(${cpu})', 1, 1),"
				+ " ('ultest.disk', 'PM-00-01-003-02', '磁盘季度可用率', 3, 'EXPR=max(${cpu})', 1, 1)");
		WebApp.update("DELETE FROM TF_UL_SCHEDULE WHERE TYPE = 'PERFM_M'");
		((PMUploadTask) WebApp.bean("pmMonthlyUploadTask")).run();

		String file = String.format("target/test-home/upload/PERFM_M/PERFM_571_%tY%<tm00_000_000.xml", day(0));
		assertEquals("磁盘可用率", idr(file, "KPIName"));
		assertEquals("0.9", idr(file, "Value"));
	}

	@Test
	public void aValueAbove99999IsSentAs99999AndNamedInTheDescription() {
		MoInfo mo = mo("ultest.counter");
		cpu(mo, day(-1).getTimeInMillis() + 3600000, "123456");
		PerfConfigInfo cfg = new PerfConfigInfo();
		cfg.setMoType("ultest.counter");
		cfg.setKpiId("PM-00-01-004-01");
		cfg.setKpiName("会话数");
		cfg.setCycle(new BigDecimal(1));
		cfg.setExpr("EXPR=max(${cpu})");
		cfg.setUploadRule(new BigDecimal(1));
		List values = ((IDataCollector) WebApp.bean("uploadDataCollector")).getPerfData(Collections.singletonList(cfg),
				new Timestamp(day(-1).getTimeInMillis()), new Timestamp(day(0).getTimeInMillis()));
		UploadPerfInfo value = (UploadPerfInfo) values.get(0);
		assertEquals(99999, value.getValue().intValue());
		assertTrue(value.getCmccDesc(), value.getCmccDesc().endsWith("原值域为123456.0000"));
	}

	@Test
	public void anAlarmNotGoingOnForTwoDaysIsClearedAtMidnight() throws Exception {
		Timestamp old = new Timestamp(day(-3).getTimeInMillis());
		WebApp.update("INSERT INTO TL_UL_FM_LOG (ALARM_ID, KPI_ID, CI_ID, VALUE, COUNT, BEGIN_TIME, FIRST_TIME, LAST_TIME)"
				+ " VALUES ('ultest-stale', 'FM-00-01-001-09', ?, 1, 1, ?, ?, ?)", CI, old, old, old);
		Connection conn = ((DataSource) WebApp.bean("oracleDataSource")).getConnection();
		try {
			List cleared = ((IDataCollector) WebApp.bean("uploadDataCollector")).getUnClearAlarmData(conn, new Timestamp(day(0).getTimeInMillis()));
			assertEquals("FM-00-01-001-09", ((UploadAlarmInfo) cleared.get(0)).getKpiId());
			assertEquals(0, ((UploadAlarmInfo) cleared.get(0)).getValue().intValue());
		} finally {
			conn.close();
		}
	}

	@Test
	public void anObjectWithACiIdIsNotRemoved() {
		MoInfo mo = mo("ultest.router");
		try {
			cm.removeMo(mo.getId(), 'n');
			fail();
		} catch (UpdateException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CI_ID"));
		}
		assertNotNull(cm.findMoById(mo.getId()));
	}
}
