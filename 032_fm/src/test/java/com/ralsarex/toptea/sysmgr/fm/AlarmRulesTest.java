package com.ralsarex.toptea.sysmgr.fm;

import static com.ralsarex.toptea.sysmgr.fm.AlarmManagerTest.await;
import static com.ralsarex.toptea.sysmgr.fm.AlarmManagerTest.event;
import static com.ralsarex.toptea.sysmgr.fm.AlarmManagerTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.impl.AlarmStateManagerImpl3;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackInfo;
import com.ralsarex.toptea.sysmgr.fm.track.AlarmTrackManager;
import com.ralsarex.toptea.test.WebApp;

/** Codes and advices, grade rules, merge keywords, tracks and states around raised alarms. */
public class AlarmRulesTest {
	static AlarmManager fm;
	static MoInfo host;

	@BeforeClass
	public static void start() {
		AlarmManagerTest.start();
		fm = AlarmManagerTest.fm;
		host = AlarmManagerTest.mo("fmtest.host", "fm rules host");
	}

	@Test
	public void aNewCodeIsRegisteredAndAdvicesMatchByPattern() {
		String id = fm.alert(event(host, "raid", 3, "raid degraded"));
		assertEquals(1, WebApp.query("select * from TD_TT_ALARM_CODE where SOURCE = 'fmtest' and CODE = 'raid'").size());
		assertEquals(1, WebApp.query("select * from TF_TT_ALARM_REF where MO_ID = ? and CODE = 'raid'", host.getId()).size());
		AlarmCodeManager codes = (AlarmCodeManager) WebApp.bean("alarmCodeManager");
		AlarmCodeInfo advice = new AlarmCodeInfo();
		advice.setSource("fmtest");
		advice.setCode("raid");
		advice.setPattern("/raid deg.*/");
		advice.setAdvice("replace the disk");
		codes.saveOrUpdateAlarmCode(advice);
		List advices = codes.getAlarmAdvices(fm.getAlarmById(id));
		assertTrue(advices.contains(advice));
		codes.removeAlarmCode(advice.getId());
		assertEquals(0, WebApp.query("select * from TD_TT_ALARM_CODE where ID = ?", advice.getId()).size());
	}

	@Test
	public void aGradeRuleRedefinesTheGradeOfMatchingAlarms() {
		AlarmGradeDefineInfo rule = new AlarmGradeDefineInfo();
		rule.setMoId(host.getId());
		rule.setSource("fmtest");
		rule.setCode("ups");
		rule.setState(-100);
		rule.setMapGrade(4);
		((AlarmDefineManager) WebApp.bean("alarmDefineManager")).addRule(rule);
		String id = fm.alert(event(host, "ups", 1, "on battery"));
		assertEquals("4", String.valueOf(row("TF_TT_ALARM", id).get("ALARM_CURRENTGRADE")));
		assertEquals("1", String.valueOf(row("TF_TT_ALARM", id).get("ALARM_ORIGINALGRADE")));
	}

	@Test
	public void aRepeatStrategyRaisesTheGradeOnceTheAlarmRepeats() {
		AlarmGradeDefineInfo rule = new AlarmGradeDefineInfo();
		rule.setMoId(host.getId());
		rule.setCode("repeat");
		rule.setState(-100);
		rule.setMapGrade(2);
		AlarmGradeStrategyInfo strategy = new AlarmGradeStrategyInfo();
		strategy.setPriority(1);
		strategy.setStrategy(AlarmGradeDefineInfo.TYPE_REPEAT_COUNT);
		strategy.setCount(0);
		strategy.setRepeatTime(3);
		strategy.setLimitTime(0);
		strategy.setTargetGrade(4);
		rule.setStrategys(new ArrayList<AlarmGradeStrategyInfo>(Collections.singletonList(strategy)));
		((AlarmDefineManager) WebApp.bean("alarmDefineManager")).addRule(rule);
		String id = fm.alert(event(host, "repeat", 2, "retry failed"));
		fm.alert(event(host, "repeat", 2, "retry failed"));
		assertEquals("2", String.valueOf(row("TF_TT_ALARM", id).get("ALARM_CURRENTGRADE")));
		fm.alert(event(host, "repeat", 2, "retry failed"));
		assertEquals("4", String.valueOf(row("TF_TT_ALARM", id).get("ALARM_CURRENTGRADE")));
	}

	@Test
	public void aCountStrategyRaisesANewAlarmOnTheOwnerOfTheTargetType() {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		AlarmManagerTest.mo("fmtest.room", "fm rules room");
		// a hall is a room; the disk's owner is a host in the hall
		MetadataInfo hallType = new MetadataInfo();
		hallType.setType("fmtest.hall");
		hallType.setCaption("fmtest.hall");
		hallType.setExtend(cm.findMetadataByType("fmtest.room"));
		cm.createMetadata(hallType);
		MoInfo hall = new MoInfo(cm.findMetadataByType("fmtest.hall"), "fm rules hall", null);
		hall.setDn("fm rules hall");
		hall.setAttributes(new Properties());
		hall = cm.createMo(hall);
		MoInfo rackHost = new MoInfo(cm.findMetadataByType("fmtest.host"), "fm rules rack host", hall);
		rackHost.setDn("fm rules rack host");
		rackHost.setAttributes(new Properties());
		rackHost = cm.createMo(rackHost);
		MoInfo disk = new MoInfo(cm.findMetadataByType("fmtest.host"), "fm rules disk", rackHost);
		disk.setDn("fm rules disk");
		disk.setAttributes(new Properties());
		disk = cm.createMo(disk);
		AlarmGradeDefineInfo rule = new AlarmGradeDefineInfo();
		rule.setMoId(disk.getId());
		rule.setCode("hallcount");
		rule.setState(-100);
		rule.setMapGrade(2);
		AlarmGradeStrategyInfo strategy = new AlarmGradeStrategyInfo();
		strategy.setPriority(1);
		strategy.setStrategy(AlarmGradeDefineInfo.TYPE_ALARM_COUNT);
		strategy.setCount(1);
		strategy.setRepeatTime(0);
		strategy.setLimitTime(0);
		strategy.setTargetGrade(4);
		strategy.setTarget("MO_3=fmtest.room");
		strategy.setTargetContent("the hall of a failed disk");
		rule.setStrategys(new ArrayList<AlarmGradeStrategyInfo>(Collections.singletonList(strategy)));
		((AlarmDefineManager) WebApp.bean("alarmDefineManager")).addRule(rule);
		fm.alert(event(disk, "hallcount", 2, "disk failed"));
		assertEquals(hall.getId(), WebApp.query("select MO_ID from TF_TT_ALARM where ALARM_CONTENT = 'the hall of a failed disk'").get(0).get("MO_ID"));
	}

	@Test
	public void aKeywordMergesAlarmsOfDifferentContent() {
		UniteKeywordsInfo keyword = new UniteKeywordsInfo();
		keyword.setKeyword("port");
		keyword.setMoId(host.getId());
		keyword.setForChild(1);
		keyword.setUserId("admin");
		keyword.setModifyTime(new Timestamp(System.currentTimeMillis()));
		((AlarmUniteManager) WebApp.bean("alarmUniteManager")).addKeyword(keyword);
		String id = fm.alert(event(host, "port", 2, "port 1 down"));
		assertEquals(id, fm.alert(event(host, "port", 2, "port 2 down")));
		assertEquals("2", String.valueOf(row("TF_TT_ALARM", id).get("ALARM_COUNT")));
		assertEquals(2, WebApp.query("select * from TF_TT_ALARM_UNITES where OWNER_ID = ?", id).size());
	}

	@Test
	public void aKeywordThatIsNoValidRegexStopsNoAlarm() {
		UniteKeywordsInfo keyword = new UniteKeywordsInfo();
		keyword.setKeyword("psu(");
		keyword.setRegExpr(true);
		keyword.setMoId(host.getId());
		keyword.setForChild(1);
		keyword.setUserId("admin");
		keyword.setModifyTime(new Timestamp(System.currentTimeMillis()));
		AlarmUniteManager unite = (AlarmUniteManager) WebApp.bean("alarmUniteManager");
		unite.addKeyword(keyword);
		try {
			String id = fm.alert(event(host, "psu", 2, "psu 1 failed"));
			assertEquals("psu 1 failed", row("TF_TT_ALARM", id).get("ALARM_CONTENT"));
		} finally {
			unite.removeKeyword((String) WebApp.query("select ID from TF_TT_ALARM_UNITE_KEYWORDS where ALARM_KEYWORD = 'psu('").get(0).get("ID"));
		}
	}

	@Test
	public void theTrackOfAnAlarmIsReadBackPaged() {
		String id = fm.alert(event(host, "bios", 2, "bios battery"));
		fm.confirmAlarm(new String[] { id }, AlarmInfo.ACK_STATUS_ACK_YES, "ok", false, "admin");
		AlarmTrackManager tracks = (AlarmTrackManager) WebApp.bean("alarmTrackManager");
		assertEquals(2, tracks.getAlarmTrackCount(id, -1));
		List<AlarmTrackInfo> page = tracks.getAlarmTrack(id, -1, 1, 1);
		assertEquals(1, page.size());
		assertEquals(40, page.get(0).getOperation());
	}

	@Test
	public void theStateOfAnObjectCountsItsAlarmsByGradeAndAck() throws Exception {
		MoInfo mo = AlarmManagerTest.mo("fmtest.host", "fm state host");
		AlarmStateManager states = (AlarmStateManager) WebApp.bean("alarmStateManager");
		// waits out a reload that an earlier test's discharge started, which would count this alarm twice
		states.refreshStates();
		String id = fm.alert(event(mo, "smart", 3, "disk smart error"));
		for (int i = 0; i < 50 && states.getCurrentStateWithCheckUser(mo.getId(), false).getStates(0)[3] == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, states.getCurrentStateWithCheckUser(mo.getId(), false).getStates(0)[3]);
		fm.confirmAlarm(new String[] { id }, AlarmInfo.ACK_STATUS_ACK_YES, "ok", false, "admin");
		for (int i = 0; i < 50 && states.getCurrentStateWithCheckUser(mo.getId(), false).getAlarmAckStatus()[3][0] != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, states.getCurrentStateWithCheckUser(mo.getId(), false).getAlarmAckStatus()[3][0]);
		states.refreshStates();
		assertEquals(1, states.getCurrentStateWithCheckUser(mo.getId(), false).getAlarmAckStatus()[3][1]);
		// a reload while the database is down fails and keeps the counts
		((AlarmStateManagerImpl3) states).setDataSource((DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { DataSource.class }, (proxy, method, args) -> { throw new SQLException("database down"); }));
		try {
			assertThrows(BaseException.class, states::refreshStates);
		} finally {
			((AlarmStateManagerImpl3) states).setDataSource((DataSource) WebApp.bean("dataSource"));
		}
		assertEquals(1, states.getCurrentStateWithCheckUser(mo.getId(), false).getStates(0)[3]);
		assertEquals(1, states.getCurrentStateWithCheckUser(mo.getId(), false).getAlarmAckStatus()[3][1]);
	}

	@Test
	public void anOwnerRuleNamesTheOwnersOfMatchingAlarms() {
		AlarmOwnerRuleEntity rule = new AlarmOwnerRuleEntity();
		rule.setUserId("admin");
		rule.setIncludePaths(host.getId());
		rule.setSource("fmtest");
		rule.setAlarmContent("fire");
		rule.setLogicMode(true);
		rule.setOwners("ops1;ops2");
		((AlarmOwnerRuleManager) WebApp.bean("alarmOwnerRuleManager")).addRule(rule);
		assertEquals("ops1;ops2", WebApp.query("select OWNERS from TD_TT_ALARM_OWNER_RULE where ID = ?", rule.getId()).get(0).get("OWNERS"));
		String id = fm.alert(event(host, "smoke", 4, "fire in rack 3"));
		String[] owners = ((AlarmOwnerRuleManager) WebApp.bean("alarmOwnerRuleManager")).getAlarmOwner(fm.getAlarmById(id));
		assertEquals("ops2", owners[1]);
	}

	@Test
	public void theDailyCleanerClearsAlarmsOlderThanTheirDays() throws Exception {
		EventInfo old = event(host, "old", 2, "long ago");
		old.setTime(System.currentTimeMillis() - 100L * 24 * 3600 * 1000);
		String id = fm.alert(old);
		String recent = fm.alert(event(host, "new", 2, "just now"));
		((Runnable) WebApp.bean("dailyAlarmCleaner")).run();
		assertEquals(1, WebApp.query("select * from TF_TT_ALARM_HIS where ALARM_ID = ? and ALARM_DISCHARGEUSER = 'system'", id).size());
		assertEquals(1, WebApp.query("select * from TF_TT_ALARM where ALARM_ID = ?", recent).size());
	}

	@Test
	public void theDailyCleanerKeepsNinetyDaysForGradesGivenNoDays() {
		String id = fm.alert(event(host, "fresh", 3, "just raised"));
		DailyAlarmCleaner cleaner = new DailyAlarmCleaner();
		cleaner.setAlarmManager(fm);
		cleaner.setCleanDays("30");
		cleaner.run();
		assertEquals(1, WebApp.query("select * from TF_TT_ALARM where ALARM_ID = ?", id).size());
	}
}
