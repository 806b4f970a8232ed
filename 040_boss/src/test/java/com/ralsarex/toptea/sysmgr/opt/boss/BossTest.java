package com.ralsarex.toptea.sysmgr.opt.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.opt.boss.log4cpp.LogReceiver;
import com.ralsarex.toptea.test.WebApp;

public class BossTest {
	static final String DN = "gboss.p40";

	@BeforeClass
	public static void start() {
		WebApp.start();
		long now = System.currentTimeMillis();
		// one process as the BOSS logs send it: begin, a read file of 5 records, a written file of 3, end
		List process = Arrays.asList(log("BEGIN", now, null, 0), log("INPUT", now, "in_p40.dat", 5),
				log("BEGIN_OUTPUT", now, "out_p40.dat", 0), log("END_OUTPUT", now + 500, "out_p40.dat", 3),
				log("END", now + 1000, null, 0));
		((LogReceiver) WebApp.bean("logReceiver")).batchLogProcess(Arrays.asList(process));
	}

	static Map log(String progress, long time, String name, int count) {
		Map m = new HashMap();
		m.put("log_progress", progress);
		m.put("log_time", Long.valueOf(time));
		m.put("log_pid", "P40");
		m.put("log_dn", DN);
		m.put("log_fullname", name);
		m.put("log_count", Integer.valueOf(count));
		return m;
	}

	@Test
	public void batchLogProcessStoresProcessAndSteps() {
		List<Map<String, Object>> rows = WebApp.query("SELECT I_TOTAL_REC_NUM, O_TOTAL_REC_NUM, DURATION FROM TL_PP_PROCESS WHERE PROCESS_ID = 'P40'");
		assertEquals(1, rows.size());
		assertEquals("5 3 1000", rows.get(0).get("I_TOTAL_REC_NUM") + " " + rows.get(0).get("O_TOTAL_REC_NUM") + " " + rows.get(0).get("DURATION"));
		assertEquals(500L, ((Number) WebApp.query("SELECT DURATION FROM TL_PP_DETAIL WHERE PROCESS_ID = 'P40' AND INOUT_TAG = 'O'").get(0).get("DURATION")).longValue());
	}

	@Test
	public void viewProcessShowsItsSteps() {
		String page = WebApp.login().get("/opt/boss/process.do?method=viewProcess&id=P40&dn=" + DN);
		assertTrue(page, page.contains("in_p40.dat") && page.contains("out_p40.dat"));
	}

	/** An object of its own type under the root with the dn. */
	static String mo(String dn) {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		if (cm.findMetadataByType("bosstest.app") == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType("bosstest.app");
			meta.setCaption("bosstest.app");
			cm.createMetadata(meta);
		}
		MoInfo mo = new MoInfo(cm.findMetadataByType("bosstest.app"), dn, null);
		mo.setDn(dn);
		mo.setAttributes(new Properties());
		return cm.createMo(mo).getId();
	}

	@Test
	public void viewProcessInputsOfAnObject() {
		String page = WebApp.login().get("/opt/boss/process.do?method=viewProcessInputs&io=O&moId=" + mo(DN));
		assertTrue(page, page.contains("out_p40.dat") && !page.contains("in_p40.dat"));
	}

	@Test
	public void anAlertLogBecomesAnAlarm() throws Exception {
		String id = mo("gboss.alerting");
		Map m = new HashMap();
		m.put("log_type", "MAJOR");
		m.put("log_dn", "gboss.alerting");
		m.put("log_time", Long.valueOf(System.currentTimeMillis()));
		m.put("log_message", "billing stopped");
		m.put("log_code", Integer.valueOf(40));
		m.put("log_grade", Integer.valueOf(1));
		((LogReceiver) WebApp.bean("logReceiver")).log(m);
		List<Map<String, Object>> rows = null;
		for (int i = 0; i < 50 && (rows = WebApp.query("SELECT ALARM_CONTENT, ALARM_ORIGINALGRADE FROM TF_TT_ALARM WHERE MO_ID = ? AND ALARM_CODE = '40'", id)).isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("billing stopped 2", rows.get(0).get("ALARM_CONTENT") + " " + rows.get(0).get("ALARM_ORIGINALGRADE"));
	}

	@Test
	public void billingFilesWithAGapOrNoRecordsRaiseAlarms() throws Exception {
		String id = mo("gboss.continuity");
		// a little in the past: a DATE column rounds to the second, possibly past the checker's "now"
		Timestamp now = new Timestamp(System.currentTimeMillis() - 2000);
		WebApp.update("INSERT INTO TL_PP_FILE_PATTERNS VALUES ('bp###.dat')");
		for (String file : new String[] { "bp001.dat", "bp003.dat" })
			WebApp.update("INSERT INTO TL_PP_DETAIL (RESOURCE_NAME, INOUT_TAG, START_TIME) VALUES (?, 'O', ?)", file, now);
		WebApp.update("INSERT INTO TL_FTRANS_DETAIL VALUES ('s_p40.dat', 'O', 0, ?)", now);
		Runnable checker = (Runnable) WebApp.bean("billingProcChecker");
		checker.run(); // finds the gap bp002 and the empty switch file
		checker.run(); // bp002 is still missing from the filter and transfer logs
		String alarms = "";
		for (int i = 0; i < 50 && alarms.split("!").length < 3; i++, Thread.sleep(100))
			alarms = WebApp.query("SELECT LISTAGG(ALARM_CONTENT) WITHIN GROUP (ORDER BY ALARM_CONTENT) C FROM TF_TT_ALARM WHERE MO_ID = ? AND ALARM_CODE = 'procContinuity'", id).get(0).get("C") + "";
		assertEquals("文件bp002.dat不连续!,文件s_p40.dat预处理出错，传输日志存在!", alarms);
	}
}
