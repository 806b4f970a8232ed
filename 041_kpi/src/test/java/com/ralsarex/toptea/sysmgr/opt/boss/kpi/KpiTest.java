package com.ralsarex.toptea.sysmgr.opt.boss.kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.opt.boss.kpi.impl.PerformanceListener;
import com.ralsarex.toptea.sysmgr.pm.Performance;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.test.WebApp;

public class KpiTest {
	static ConfigManager cm;
	static PerformanceManager pm;
	static KPIRuleManager rules;

	@BeforeClass
	public static void start() {
		WebApp.start();
		cm = (ConfigManager) WebApp.bean("configManager");
		pm = (PerformanceManager) WebApp.bean("performanceManager");
		rules = (KPIRuleManager) WebApp.bean("kpiRuleManager");
	}

	/** a type with the stored performance perf, and n objects of it */
	public static MoInfo[] createMos(String type, String perf, int n) {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		MetadataInfo meta = new MetadataInfo();
		meta.setType(type);
		meta.setCaption(type);
		PerformanceMetadata pmd = new PerformanceMetadata();
		pmd.setName(perf);
		pmd.setCaption(perf);
		pmd.setStore(true);
		meta.addPerformanceMetadata(pmd);
		cm.createMetadata(meta);
		MoInfo[] mos = new MoInfo[n];
		for (int i = 0; i < n; i++) {
			mos[i] = cm.createMo(new MoInfo(cm.findMetadataByType(type), type + i, null));
		}
		return mos;
	}

	static KPIRuleInfo rule(int cycle, String type, String f1, String f2, MoInfo to) throws Exception {
		KPIRuleInfo ri = new KPIRuleInfo();
		ri.setCycle(cycle);
		ri.setType(type);
		ri.setKpi("cpu");
		ri.setName("cpu");
		ri.setF1(f1);
		ri.setF2(f2);
		ri.setF3("sum");
		ri.setIsuse(true);
		ri.setTokpiid("total");
		ri.setTomoid(to == null ? null : to.getId());
		rules.save(ri);
		return ri;
	}

	static void cpu(MoInfo mo, long time, String value) {
		pm.updateSnap(new Performance(mo.getId(), new String[] { "cpu" }, -1, time, new Object[][] { { value } }));
	}

	static Object snap(MoInfo mo) {
		Object[][] values = pm.fetchSnap(mo.getId()).getValues();
		return values.length == 0 ? null : values[0][0];
	}

	static List<Map<String, Object>> waitRows(String sql, Object... params) throws InterruptedException {
		List<Map<String, Object>> rows = WebApp.query(sql, params);
		for (int i = 0; i < 50 && rows.isEmpty(); i++) {
			Thread.sleep(100);
			rows = WebApp.query(sql, params);
		}
		return rows;
	}

	@Test
	public void valuesAreSummedPerPeriodAndLateValuesMerged() throws Exception {
		MoInfo[] mos = createMos("kpitest.cpu", "cpu", 2);
		MoInfo total = createMos("kpitest.total", "total", 1)[0];
		KPIRuleInfo ri = rule(0, "kpitest.cpu", "1", null, total);
		assertEquals(1, WebApp.query("select * from TD_TT_KPI_PM where ID=? and ISUSE=1", ri.getId()).size());
		long t1 = System.currentTimeMillis() / 1000 * 1000 - 120000;

		cpu(mos[0], t1, "10");
		for (int i = 0; i < 50 && !PerformanceListener.performanceData.containsKey(ri.getId()); i++) {
			Thread.sleep(100);
		}
		// a value of the next period closes the first one, one value of two
		cpu(mos[0], t1 + 60000, "30");
		Map<String, Object> row = waitRows("select * from TD_TT_KPI_SNAP where KID=?", ri.getId()).get(0);
		assertEquals("10", row.get("ITEMS"));
		assertEquals(2, ((Number) row.get("TOTAL_VALUE")).intValue());
		assertEquals(new Double(10), snap(total));

		// the other object's value of the first period comes late
		cpu(mos[1], t1, "20");
		assertEquals(1, waitRows("select * from TD_TT_KPI_SNAP where KID=? and ITEMS='10,20' and CURR_VALUE=2", ri.getId()).size());
	}

	@Test
	public void storedPeriodsAreDroppedAfterF1Hours() throws Exception {
		KPIRuleInfo ri = rule(0, "kpitest.none", "0", null, null);
		WebApp.update("insert into TD_TT_KPI_SNAP(KID,PERID,END_TIME,ITEMS,TOTAL_VALUE,CURR_VALUE) values(?,?,0,'1',2,1)",
				ri.getId(), System.currentTimeMillis() - 1000);
		for (int i = 0; i < 50 && !WebApp.query("select * from TD_TT_KPI_SNAP where KID=?", ri.getId()).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(WebApp.query("select * from TD_TT_KPI_SNAP where KID=?", ri.getId()).isEmpty());
	}

	@Test
	public void anHourlyRuleSumsTheStoredValues() throws Exception {
		MoInfo mo = createMos("kpitest.hour", "cpu", 1)[0];
		MoInfo total = createMos("kpitest.hourtotal", "total", 1)[0];
		cpu(mo, System.currentTimeMillis() - 600000, "12");
		cpu(mo, System.currentTimeMillis() - 300000, "5");
		KPIRuleInfo ri = rule(1, "kpitest.hour", "", mo.getId(), total);
		StdSchedulerFactory.getDefaultScheduler().triggerJob(ri.getId(), "kpi");
		for (int i = 0; i < 50 && snap(total) == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(17.0, Double.parseDouble(snap(total).toString()), 0);

		assertTrue(rules.deleteKpiRecords(new String[] { ri.getId() }));
		assertTrue(WebApp.query("select * from TD_TT_KPI_PM where ID=?", ri.getId()).isEmpty());
		assertNull(StdSchedulerFactory.getDefaultScheduler().getJobDetail(ri.getId(), "kpi"));
	}

	@Test
	public void aRuleChangedToAnHourlyCycleNoLongerTakesTheValuesAsTheyCome() throws Exception {
		KPIRuleInfo ri = rules.findRuleById(rule(0, "kpitest.change", "1", null, null).getId());
		ri.setCycle(1);
		rules.save(ri);
		assertTrue(((List) PerformanceListener.kpiRule.get("kpitest.change_cpu")).isEmpty());
		assertNull(PerformanceListener.removePassDataTimers.get(ri.getId()));
		assertNotNull(StdSchedulerFactory.getDefaultScheduler().getJobDetail(ri.getId(), "kpi"));
	}
}
