package com.ralsarex.toptea.sysmgr.opt.uploadv28;

import static com.ralsarex.toptea.sysmgr.opt.upload.UploadTest.cpu;
import static com.ralsarex.toptea.sysmgr.opt.upload.UploadTest.day;
import static com.ralsarex.toptea.sysmgr.opt.upload.UploadTest.idr;
import static com.ralsarex.toptea.sysmgr.opt.upload.UploadTest.mo;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.opt.upload.entity.UploadAlarmInfo;
import com.ralsarex.toptea.sysmgr.opt.uploadv28.entity.AlarmConfigInfo;
import com.ralsarex.toptea.test.WebApp;

public class UploadV28Test {

	@Test
	public void theFaultUploadWritesTheAlarmsOfTheLastCycle() throws Exception {
		MoInfo mo = mo("ul28.switch");
		WebApp.update("INSERT INTO TD_UL_FM_CONFIG_uploadv28 (MO_TYPE, KPI_ID, KPI_NAME, ALARM_CODE, EVENTLEVEL, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ul28.switch', 'FM-00-01-028-01', '板卡故障', 'board', 3, 1, 1)");
		long cycle = (System.currentTimeMillis() - 15 * 60000) / 900000 * 900000;
		EventInfo e = new EventInfo();
		e.setMoId(mo.getId());
		e.setSource("ul28test");
		e.setCode("board");
		e.setGrade(3);
		e.setContent("板卡离线");
		e.setTime(cycle + 60000);
		String id = ((AlarmManager) WebApp.bean("alarmManager")).alert(e);
		WebApp.update("DELETE FROM TF_UL_SCHEDULE_uploadv28 WHERE TYPE = 'FAULT'");
		((FMUploadTask) WebApp.bean("fmUploadv28Task")).run();

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(cycle);
		String name = String.format("FAULT_571_%tY%<tm%<td_%03d_000.xml", c, c.get(Calendar.HOUR_OF_DAY) * 4 + c.get(Calendar.MINUTE) / 15);
		String file = "target/test-home/uploadv28/FAULT/" + name;
		assertEquals("板卡故障", idr(file, "KPIName"));
		assertEquals("板卡离线", idr(file, "Desc"));
		assertEquals(name.toUpperCase(), WebApp.query("SELECT FILE_NAME FROM TL_UL_FM_LOG_uploadv28 WHERE ALARM_ID = ?", id).get(0).get("FILE_NAME"));
		// the same cycle once more: the alarm, now in the cache, goes on and is counted twice
		WebApp.update("UPDATE TF_UL_SCHEDULE_uploadv28 SET BEGIN_TIME = ? WHERE TYPE = 'FAULT'", new Timestamp(cycle));
		((FMUploadTask) WebApp.bean("fmUploadv28Task")).run();
		assertEquals("2", idr(file, "Count"));
	}

	@Test
	public void anAlarmTextWithADollarSignGoesIntoTheDescription() throws Exception {
		MoInfo mo = mo("ul28.listener");
		long cycle = (System.currentTimeMillis() - 15 * 60000) / 900000 * 900000;
		EventInfo e = new EventInfo();
		e.setMoId(mo.getId());
		e.setSource("ul28test");
		e.setCode("listener");
		e.setGrade(2);
		e.setContent("进程$ORACLE_HOME/bin/tnslsnr已停止");
		e.setTime(cycle + 60000);
		((AlarmManager) WebApp.bean("alarmManager")).alert(e);
		AlarmConfigInfo config = new AlarmConfigInfo();
		config.setMoType("ul28.listener");
		config.setKpiId("FM-00-01-028-04");
		config.setKpiName("监听进程停止");
		config.setAlarmCode("listener");
		config.setCmccDesc("${alarm_content}");
		config.setUploadRule(new BigDecimal(1));
		Connection conn = ((DataSource) WebApp.bean("oracleDataSource")).getConnection();
		try {
			List alarms = ((IDataCollector) WebApp.bean("uploadv28DataCollector")).getAlarmData(conn,
					Collections.singletonMap("ul28.listener|listener", config), new Timestamp(cycle), false);
			assertEquals("进程$ORACLE_HOME/bin/tnslsnr已停止", ((UploadAlarmInfo) alarms.get(0)).getCmccDesc());
		} finally {
			conn.close();
		}
	}

	@Test
	public void theDailyUploadWritesYesterdaysValues() throws Exception {
		MoInfo mo = mo("ul28.host");
		cpu(mo, day(-1).getTimeInMillis() + 7200000, "0.93");
		WebApp.update("INSERT INTO TD_UL_PM_CONFIG_uploadv28 (MO_TYPE, KPI_ID, KPI_NAME, CYCLE, EXPR, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ul28.host', 'PM-00-01-028-01', '主机可用率', 1, 'EXPR=max(${cpu})', 1, 1)");
		WebApp.update("DELETE FROM TF_UL_SCHEDULE_uploadv28 WHERE TYPE = 'PERFM_D'");
		((PMUploadTask) WebApp.bean("pmDailyUploadv28Task")).run();

		String name = String.format("PERFM_571_%tY%<tm%<td_000_000.xml", day(0));
		assertEquals("0.93", idr("target/test-home/uploadv28/PERFM_D/" + name, "Value"));
		assertEquals("9", String.valueOf(WebApp.query("SELECT CREATE_STATUS FROM TL_UL_LOG_uploadv28 WHERE FILE_NAME = ?", name).get(0).get("CREATE_STATUS")));
		assertEquals(1, WebApp.query("SELECT * FROM TL_UL_PM_LOG_uploadv28 WHERE MO_ID = ?", mo.getId()).size());
	}

	@Test
	public void theMonthlyUploadWritesLastMonthsValues() throws Exception {
		MoInfo mo = mo("ul28.disk");
		Calendar month = day(0);
		month.set(Calendar.DATE, 1);
		month.add(Calendar.MONTH, -1);
		cpu(mo, month.getTimeInMillis() + 3600000, "0.8");
		WebApp.update("INSERT INTO TD_UL_PM_CONFIG_uploadv28 (MO_TYPE, KPI_ID, KPI_NAME, CYCLE, EXPR, UPLOAD_RULE, ENABLED)"
				+ " VALUES ('ul28.disk', 'PM-00-01-028-02', '磁盘可用率', 2, 'EXPR=max(${cpu})', 1, 1),"
				+ " ('ul28.disk', 'PM-00-01-028-03', '磁盘季度可用率', 3, 'EXPR=max(${cpu})', 1, 1)");
		WebApp.update("DELETE FROM TF_UL_SCHEDULE_uploadv28 WHERE TYPE = 'PERFM_M'");
		((PMUploadTask) WebApp.bean("pmMonthlyUploadv28Task")).run();

		String file = String.format("target/test-home/uploadv28/PERFM_M/PERFM_571_%tY%<tm00_000_000.xml", day(0));
		assertEquals("磁盘可用率", idr(file, "KPIName"));
		assertEquals("0.8", idr(file, "Value"));
	}
}
