package com.ralsarex.toptea.sysmgr.opt.kqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimerTask;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.KpiTest;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class KqiTest {
	static Client client;
	static ConfigManager cm;
	static KqiManager km;

	@BeforeClass
	public static void start() {
		WebApp.start();
		client = WebApp.login();
		cm = (ConfigManager) WebApp.bean("configManager");
		km = (KqiManager) WebApp.bean("kqiManager");
	}

	/** a type (no dot: the expression separates type and function by one) with the stored performance perf, and n objects of it */
	static MoInfo[] createMos(String type, String perf, int n) {
		return KpiTest.createMos(type, perf, n);
	}

	/** a stored value of the performance cpu */
	static void cpu(MoInfo mo, long time, String value) {
		String field = mo.getType().getPerformance("cpu").getFieldName();
		WebApp.update("insert into TF_TT_PERFORMANCE(MO_ID, TIME, ENDTIME, " + field + ") values(?, ?, ?, ?)",
				mo.getId(), new Timestamp(time), new Timestamp(time + 1000), value);
	}

	static String save(String... nameValues) {
		String[] all = { "method", "saveKqiDefine", "performance", "kqi", "period", "0/5 * * * * ?", "delay_Time", "0",
				"delay_Unit", "0", "expression2", "return result;", "dataFrom", "tf_tt_performance" };
		// the given fields first: the action reads the first value of a name
		String[] params = new String[nameValues.length + all.length];
		System.arraycopy(nameValues, 0, params, 0, nameValues.length);
		System.arraycopy(all, 0, params, nameValues.length, all.length);
		return client.post("/opt/kqi/kqi.do", params);
	}

	static String kqiId(String name) {
		return (String) WebApp.query("select ID from TD_TT_KQI where NAME = ?", name).get(0).get("ID");
	}

	@Test
	public void definitionsAreSavedChangedAndDeletedWithTheirLog() {
		createMos("kqidef", "kqi", 1);
		assertTrue(save("name", "kqi-d1", "type", "kqidef", "expression", "sum(&kqidef.last($kqi))").contains("KQI添加成功！"));
		String id = kqiId("kqi-d1");
		assertEquals("admin", WebApp.query("select USER_ID from TL_TT_LOG where OBJECT_ID = ? and DO_WHAT = '成功创建KQI:kqi-d1'", id)
				.get(0).get("USER_ID"));
		assertTrue(save("name", "kqi-d2", "type", "kqidef", "expression", "x", "delay_Time", "5分").contains("延迟时间或延迟单位格式错误！"));

		assertTrue(save("id", id, "name", "kqi-d1", "type", "kqidef", "expression", "max(&kqidef.avg($kqi))", "delay_Unit", "1")
				.contains("KQI修改成功！"));
		Map<String, Object> row = WebApp.query("select * from TD_TT_KQI where ID = ?", id).get(0);
		assertEquals("max(&kqidef.avg($kqi))", row.get("EXPRESSION"));
		assertEquals(1, ((Number) row.get("DELAY_UNIT")).intValue());
		assertEquals(1, WebApp.query("select * from TL_TT_LOG where OBJECT_ID = ? and DO_WHAT = '成功修改KQI:kqi-d1'", id).size());

		assertTrue(client.post("/opt/kqi/kqi.do", "method", "delKqiDefine", "id", id).contains("KQI删除成功！"));
		assertTrue(WebApp.query("select * from TD_TT_KQI where ID = ?", id).isEmpty());
		assertEquals(1, WebApp.query("select * from TL_TT_LOG where OBJECT_ID = ? and DO_WHAT = '成功删除KQI:kqi-d1'", id).size());
		// the definition is gone from the cache too
		assertTrue(client.post("/opt/kqi/kqi.do", "method", "delKqiDefine", "id", id).contains("删除的KQI已经不存在！"));
		assertTrue(save("id", id, "name", "kqi-d1", "type", "kqidef", "expression", "x").contains("对应的KQI已经被不存在"));
	}

	@Test
	public void theTimerPutsTheResultInTheSnapshotAndAFailingExpressionRaisesAnAlarm() throws Exception {
		MoInfo[] hosts = createMos("kqihost", "cpu", 2);
		MoInfo sys = createMos("kqisys", "kqi", 1)[0];
		MoInfo alarmMo = new MoInfo(cm.findMetadataByType("kqisys"), "kqi.alarm", null);
		alarmMo.setDn("kqi.alarm");
		alarmMo.setAttributes(new Properties());
		alarmMo = cm.createMo(alarmMo);
		save("name", "kqi-t1", "type", "kqisys", "remark", "kqi.alarm",
				"expression", "sum(&kqihost.last($cpu))+avg(&kqihost.max($cpu))*10+min(&kqihost.min($cpu))*1000");
		save("name", "kqi-t2", "type", "kqisys", "expression", "sum(&kqihost.last($nosuch))");
		save("name", "kqi-t3", "type", "kqisys", "expression", "sum(&kqihost.last($cpu))", "period", "0 0/x * * * ?");
		// a period that fires no more
		save("name", "kqi-t4", "type", "kqisys", "expression", "sum(&kqihost.last($cpu))", "period", "0/5 * * * * ? 2001");
		// the values lie in the first whole period after the definitions' calculation time
		long begin = (System.currentTimeMillis() / 5000 + 1) * 5000;
		cpu(hosts[0], begin, "10");
		cpu(hosts[0], begin + 2000, "4");
		cpu(hosts[1], begin + 1000, "7");
		Thread.sleep(begin + 5500 - System.currentTimeMillis());
		((TimerTask) WebApp.bean("kqiCalculateTask")).run();

		PerformanceManager pm = (PerformanceManager) WebApp.bean("performanceManager");
		Object value = null;
		for (int i = 0; i < 100 && value == null; i++) {
			Thread.sleep(100);
			PerformanceInfo pi = pm.fetchSnap(sys.getId());
			value = pi.getValues().length == 0 ? null : pi.getValues()[0][0];
		}
		// the last values 4 and 7, the maxima 10 and 7, the minima 4 and 7
		assertEquals(11 + 85 + 4000.0, Double.parseDouble(value.toString()), 0);

		// kqi-t2 names no performance of its type (and kqi-t1 has nothing in its first period): one alarm, the first
		// message its content
		assertEquals("opt.kqi", alarm("ALARM_CODE = 'kqi' and MO_ID = '" + alarmMo.getId() + "'").get("SOURCE"));
		// a period that is no cron is told in the log, which 047_log4j turns into an alarm
		alarm("SOURCE = 'log4j' and ALARM_CONTENT like '%kqi:kqi-t3的周期：0 0/x * * * ?定义不正确，无法解析！%'");
	}

	static Map<String, Object> alarm(String condition) throws InterruptedException {
		List<Map<String, Object>> alarms = null;
		for (int i = 0; i < 100 && (alarms = WebApp.query("select * from TF_TT_ALARM where " + condition)).isEmpty(); i++) {
			Thread.sleep(100);
		}
		return alarms.get(0);
	}

	@Test
	public void aTestCalculationAndThePeriodCheckAnswerAsShown() throws Exception {
		MoInfo[] hosts = createMos("kqitry", "cpu", 2);
		long t = System.currentTimeMillis() / 60000 * 60000 - 3600000 + 30000;
		cpu(hosts[0], t, "3");
		cpu(hosts[1], t, "5");
		KqiDefine kd = new KqiDefine("kqi-try", "kqitry", "kqi", "@avg(&kqitry.last($cpu))*2", "0 * * * * ?", 0, 0, false, null,
				"return result;", "tf_tt_performance");
		List result = km.TestCalculateKqi(kd, t + 60000);
		assertEquals("对象'kqitry0'的kqi计算测试结果为：<font color=red>6</font>", result.get(0));
		assertEquals("对象'kqitry1'的kqi计算测试结果为：<font color=red>10</font>", result.get(1));
		assertTrue(result.get(2).toString().startsWith("计算开始时间："));
		kd.setExpression("sum(&kqitry.last($nosuch))");
		assertTrue(km.TestCalculateKqi(kd, t + 60000).get(0).toString().contains("无性能名nosuch"));
		// a plain expression that begins with its one sub-expression, over a type of one object
		cpu(createMos("kqione", "cpu", 1)[0], t, "4");
		kd.setExpression("&kqione.last($cpu)*2");
		assertEquals("KQI计算测试结果为：<font color=red>8.0</font>", km.TestCalculateKqi(kd, t + 60000).get(0));
		kd.setExpression("@&kqitry.last($cpu*2)");
		assertEquals("对象'kqitry0'的kqi计算测试结果为：<font color=red>6</font>", km.TestCalculateKqi(kd, t + 60000).get(0));

		assertEquals("0", km.checkerPeriodAndDelay("0 0/10 * * * ?", "10", "0"));
		assertEquals("1", km.checkerPeriodAndDelay("0 0/10 * * * ?", "11", "0"));
		assertEquals("exception", km.checkerPeriodAndDelay("0 0/10 * * * x", "1", "0"));
		assertEquals("exception", km.checkerPeriodAndDelay("0 0/10 * * * ?", "1", "3"));
	}
}
