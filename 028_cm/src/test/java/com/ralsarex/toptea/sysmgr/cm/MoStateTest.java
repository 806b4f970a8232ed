package com.ralsarex.toptea.sysmgr.cm;

import static com.ralsarex.toptea.sysmgr.cm.ConfigManagerTest.createMo;
import static com.ralsarex.toptea.sysmgr.cm.ConfigManagerTest.defineType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.cm.state.MoSet;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateManager;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateManagerImpl;
import com.ralsarex.toptea.sysmgr.cm.state.MoStateRule;
import com.ralsarex.toptea.test.WebApp;

public class MoStateTest {
	static ConfigManager cm;
	static MoStateManager sm;

	@BeforeClass
	public static void start() {
		cm = ConfigManagerTest.cm();
		sm = (MoStateManager) WebApp.bean("moStateManager");
	}

	static Object column(String column, String moId) {
		return WebApp.query("select " + column + " from TF_TT_MO where ID=?", moId).get(0).get(column);
	}

	@Test
	public void setStatesWithLocksAndKeepTheTimerLog() {
		defineType("cmstate.site");
		MoInfo site = createMo("cmstate.site", "site1", null, "10.1.0.1");
		MoInfo a = createMo("cmstate.site", "site1-a", site, "10.1.0.2");
		MoInfo b = createMo("cmstate.site", "site1-b", site, "10.1.0.3");
		cm.stateLock(b.getId(), "1", false);
		assertEquals(1, cm.getMoStateLock(b.getId()));
		cm.updateMoState(site.getId(), null, "0", true, "断电");
		assertEquals("0", column("STATE", site.getId()));
		assertEquals("0", column("STATE", a.getId()));
		assertEquals("1", column("STATE", b.getId()));
		assertEquals("1", cm.findMoById(b.getId()).getState());

		cm.updateMoState(a.getId(), null, "1", false, "恢复供电");
		assertEquals("1", column("STATE", a.getId()));
		assertEquals("恢复供电", column("STATE_NOTES", a.getId()));

		// a locked object stays as it is when its tree goes offline
		cm.stateLock(b.getId(), "0", false);
		cm.stateLock(site.getId(), "1", false);
		cm.updateMoState(site.getId(), null, "-1", true, "下线操作");
		assertEquals("0", column("STATE", site.getId()));
		assertEquals("-1", column("STATE", b.getId()));
		assertEquals("-1", cm.findMoById(b.getId()).getState());

		cm.addMoStateLog("cmstate-log1", a.getId(), "0", "1", "0", "1", "2030-01-01 08:00:00", "2030-01-01 09:00:00", "检修", null, null);
		assertEquals("2030-01-01 08:00:00", cm.selectMoStateLogById("cmstate-log1").get("BTIME"));
		cm.updateStateLog("cmstate-log1", "2030-01-02 08:00:00", "2030-01-02 09:00:00", null);
		assertEquals("2030-01-02 09:00:00", WebApp.query("select LTIME from TF_TT_MO_STATE where ID='cmstate-log1'").get(0).get("LTIME"));
		cm.deleteMoStateLog("cmstate-log1");
		assertNull(cm.selectMoStateLogById("cmstate-log1"));
	}

	/** A rule setting the object abnormal, as the rule editor builds it. */
	static MoStateRule rule(MoInfo mo) {
		MoStateRule rule = new MoStateRule();
		rule.setMoId(mo.getId());
		rule.setMoPath(mo.getDotPath());
		rule.setToState("0");
		rule.setNote("割接");
		rule.setCreatorId("admin");
		rule.setCreateTime(new Date());
		return rule;
	}

	/** Runs the state check, as its timer does, until the object's stored state is the one given. */
	static void checkUntil(MoInfo mo, String state) throws InterruptedException {
		for (int i = 0; i < 100 && !state.equals(column("STATE", mo.getId())); i++) {
			Thread.sleep(100);
			sm.doStateCheck();
		}
		assertEquals(state, column("STATE", mo.getId()));
	}

	@Test
	public void stateRulesApplyAndRecoverOnTime() throws Exception {
		defineType("cmstate.line");
		MoInfo line = createMo("cmstate.line", "line1", null, "10.2.0.1");
		MoInfo hop = createMo("cmstate.line", "line1-hop", line, "10.2.0.2");
		MoStateRule rule = rule(line);
		rule.setIncludeSub(true);
		long now = System.currentTimeMillis();
		rule.setBeginTime(new Date(now + 3000));
		rule.setEndTime(new Date(now + 6000));
		assertEquals(1, sm.addStateRule(rule).getStatus());
		sm.doStateCheck();
		assertEquals("1", column("STATE", hop.getId()));

		checkUntil(hop, "0");
		assertEquals("1:;0:" + rule.getId(), column("STATE_STACK", line.getId()));
		assertEquals("0", cm.findMoById(hop.getId()).getState());
		assertEquals("割接", cm.findMoById(line.getId()).getCurrentStateNote());
		assertEquals(1, sm.getStateRuleById(rule.getId()).getStatus());

		checkUntil(hop, "1");
		assertEquals(cm.findMoById(line.getId()).getStateStackAsString(), column("STATE_STACK", line.getId()));
		assertEquals("1", cm.findMoById(hop.getId()).getState());
		assertEquals(3, sm.getStateRuleById(rule.getId()).getStatus());
	}

	@Test
	public void ruleTimesLieAheadOrComeFromTheCrons() {
		defineType("cmstate.cycle");
		MoInfo mo = createMo("cmstate.cycle", "cycle1", null, "10.2.1.1");
		MoStateRule late = rule(mo);
		late.setBeginTime(new Date(System.currentTimeMillis() - 1000));
		assertEquals(0, sm.addStateRule(late).getStatus());

		MoStateRule daily = rule(mo);
		daily.setType(1);
		daily.setBeginCron("0 0 8 * * ?");
		daily.setEndCron("0 0 18 * * ?");
		assertEquals(1, sm.addStateRule(daily).getStatus());
		Map<String, Object> row = WebApp.query("select BEGIN_TIME, END_TIME, STATUS from TF_TT_MO_STATE_RULE where ID=?", daily.getId()).get(0);
		Date begin = (Date) row.get("BEGIN_TIME");
		Date end = (Date) row.get("END_TIME");
		assertTrue(begin.getTime() > System.currentTimeMillis() && begin.getTime() - System.currentTimeMillis() <= 24 * 3600000L);
		assertEquals(10 * 3600000L, end.getTime() - begin.getTime());
		assertEquals("1", cm.findMoById(mo.getId()).getState());
	}

	@Test
	public void saveAndReadAnObjectSet() {
		defineType("cmstate.room");
		MoInfo r1 = createMo("cmstate.room", "room1", null, "10.3.0.1");
		MoInfo r2 = createMo("cmstate.room", "room2", null, "10.3.0.2");
		MoSet set = new MoSet();
		set.setName("机房");
		set.addMo(r1.getId(), true);
		set.addMo(r2.getId(), false);
		assertEquals(1, sm.saveMoSet(set).getStatus());
		assertEquals(2, WebApp.query("select * from TF_TT_MOSET_MO where SET_ID=?", set.getId()).size());

		((MoStateManagerImpl) sm).loadMoSet();
		List<String> expected = new ArrayList<String>();
		expected.add(r1.getId() + ":1");
		expected.add(r2.getId() + ":0");
		assertEquals(expected, sm.getMoSetById(set.getId()).getMoList());
		assertEquals("机房", sm.getMoSetById(set.getId()).getName());
	}
}
