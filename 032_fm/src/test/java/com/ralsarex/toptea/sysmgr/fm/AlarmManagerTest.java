package com.ralsarex.toptea.sysmgr.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.RoleInfo;
import com.ralsarex.toptea.auc.SecurityManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.WebApp;

public class AlarmManagerTest {
	static AlarmManager fm;
	static MoInfo host;

	@BeforeClass
	public static void start() {
		if (fm != null) {
			return;
		}
		WebApp.start();
		fm = (AlarmManager) WebApp.bean("alarmManager");
		host = mo("fmtest.host", "fm host");
	}

	/** An object of a new type under the root. */
	static MoInfo mo(String type, String caption) {
		ConfigManager cm = (ConfigManager) WebApp.bean("configManager");
		if (cm.findMetadataByType(type) == null) {
			MetadataInfo meta = new MetadataInfo();
			meta.setType(type);
			meta.setCaption(type);
			cm.createMetadata(meta);
		}
		MoInfo mo = new MoInfo(cm.findMetadataByType(type), caption, null);
		mo.setDn(caption);
		mo.setAttributes(new Properties());
		return cm.createMo(mo);
	}

	static EventInfo event(MoInfo mo, String code, int grade, String content) {
		EventInfo e = new EventInfo();
		e.setMoId(mo.getId());
		e.setSource("fmtest");
		e.setCode(code);
		e.setGrade(grade);
		e.setContent(content);
		e.setTime(System.currentTimeMillis());
		return e;
	}

	static Map<String, Object> row(String table, String id) {
		List<Map<String, Object>> rows = WebApp.query("select * from " + table + " where ALARM_ID = ?", id);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Test
	public void raiseStoresTheAlarmAndMergesARepeat() {
		String id = fm.alert(event(host, "disk", 2, "disk full"));
		Map<String, Object> alarm = row("TF_TT_ALARM", id);
		assertEquals("disk full", alarm.get("ALARM_CONTENT"));
		assertEquals(host.getDotPath(), alarm.get("PATH"));
		assertEquals(id, fm.alert(event(host, "disk", 2, "disk full")));
		assertEquals("2", String.valueOf(row("TF_TT_ALARM", id).get("ALARM_COUNT")));
	}

	/** The rows of a query, once there are some (listeners get events on the thread pool). */
	static List<Map<String, Object>> await(String sql, Object... params) throws InterruptedException {
		List<Map<String, Object>> rows = WebApp.query(sql, params);
		for (int i = 0; i < 100 && rows.isEmpty(); i++) {
			Thread.sleep(100);
			rows = WebApp.query(sql, params);
		}
		return rows;
	}

	static AlarmFilterInfo ids(String... ids) {
		AlarmFilterInfo filter = new AlarmFilterInfo();
		filter.setAlarmIds(ids);
		return filter;
	}

	@Test
	public void confirmMarksTheAckStatusAndTracksIt() {
		String id = fm.alert(event(host, "cpu", 3, "cpu high"));
		fm.confirmAlarm(new String[] { id }, AlarmInfo.ACK_STATUS_ACK_YES, "seen", false, "admin");
		assertEquals("admin", row("TF_TT_ALARM", id).get("ACK_PERSON"));
		assertEquals("1", String.valueOf(row("TF_TT_ALARM", id).get("ACK_STATUS")));
		assertEquals(1, WebApp.query("select * from TF_TT_ALARM_TRACK_INFO where ALARM_ID = ? and OPERATION = 40", id).size());
	}

	@Test
	public void dischargeMovesTheAlarmToHistory() throws Exception {
		String id = fm.alert(event(host, "mem", 2, "memory low"));
		fm.dischargeAlarm(ids(id), "admin", "fixed by hand");
		assertNull(row("TF_TT_ALARM", id));
		Map<String, Object> his = row("TF_TT_ALARM_HIS", id);
		assertEquals("admin", his.get("ALARM_DISCHARGEUSER"));
		assertEquals("fixed by hand", his.get("METHOD"));
		assertEquals(1, await("select * from TF_TT_ALARM_TRACK_INFO where ALARM_ID = ? and OPERATION = 50", id).size());
		AlarmFilterInfo history = ids(id);
		history.setState(1);
		assertEquals(1, fm.fecthAlarm(history).length);
	}

	@Test
	public void timeFiltersCountTheTimeOfDay() {
		String id = fm.alert(event(host, "swap", 2, "swap low"));
		AlarmFilterInfo window = ids(id);
		window.setStartTime(System.currentTimeMillis() - 60000);
		window.setEndTime(System.currentTimeMillis() + 60000);
		assertEquals(1, fm.fecthAlarm(window).length);
		window.setStartTime(System.currentTimeMillis() + 60000);
		assertEquals(0, fm.fecthAlarm(window).length);
	}

	@Test
	public void redefineChangesTheGrade() {
		String id = fm.alert(event(host, "io", 1, "io slow"));
		assertTrue(fm.redefineAlarm(id, 4, "admin"));
		assertEquals("4", String.valueOf(row("TF_TT_ALARM", id).get("ALARM_CURRENTGRADE")));
		assertEquals(4, fm.getAlarmById(id).getCurrentGrade());
	}

	@Test
	public void mergeAttachesAnAlarmToAMainOneAndUnmergeFreesIt() {
		String main = fm.alert(event(host, "net", 3, "link down"));
		String child = fm.alert(event(host, "ping", 2, "ping lost"));
		assertEquals(1, fm.mergeAlarm(new String[] { child }, main, "admin"));
		assertEquals(main, row("TF_TT_ALARM", child).get("OWNER_ID"));
		assertEquals(child, fm.getAttachAlarmsByMainAlarm(main)[0].getId());
		fm.unmergeAlarm(new String[] { child }, main, "admin");
		assertNull(row("TF_TT_ALARM", child).get("OWNER_ID"));
	}

	@Test
	public void aWorkOrderIsLinkedAndUnlinked() {
		String first = fm.alert(event(host, "fan", 2, "fan stopped"));
		String second = fm.alert(event(host, "fan2", 2, "fan slow"));
		fm.updateAlarmWorkInfo(first, "WO-1", "open");
		fm.setWorkId(new String[] { second }, "WO-1");
		assertEquals("WO-1", row("TF_TT_ALARM", second).get("WORK_ID"));
		assertTrue(fm.isContainWorkId(new String[] { second }));
		fm.deleteAssociatWorkId(new String[] { second });
		assertNull(row("TF_TT_ALARM", second).get("WORK_ID"));
		assertEquals("WO-1", row("TF_TT_ALARM", first).get("WORK_ID"));
	}

	@Test
	public void aMissedAlarmIsRegistered() {
		AlarmInfo missed = new AlarmInfo();
		missed.setMoId(host.getId());
		missed.setSource("fmtest");
		missed.setCode("power");
		missed.setContent("power cut at night");
		missed.setCurrentGrade(4);
		missed.setOriginalGrade(4);
		missed.setFirstOccurTime(System.currentTimeMillis());
		missed.setLastOccurTime(System.currentTimeMillis());
		fm.registerMissAlarm(missed, "admin", "late report", false, false);
		assertEquals(1, WebApp.query("select * from TF_TT_ALARM where ALARM_CONTENT = 'power cut at night' and ACK_STATUS = 3").size());
	}

	@Test
	public void theRefreshSettingIsKeptPerUser() {
		assertTrue(fm.setAlarmRefreshParam("admin", 30, true));
		assertEquals("30", String.valueOf(WebApp.query("select REFRESH_COUNT from TD_TT_ALARM_REFRESH where USER_ID = 'admin'").get(0).get("REFRESH_COUNT")));
		assertEquals(30, fm.getAlarmRefreshParam("admin").getMaxRefreshCount());
	}

	@Test
	public void removingTheObjectClearsItsAlarms() throws Exception {
		MoInfo gone = mo("fmtest.host", "fm gone");
		String id = fm.alert(event(gone, "disk", 2, "disk full"));
		((ConfigManager) WebApp.bean("configManager")).removeMo(gone.getId());
		assertEquals(1, await("select * from TF_TT_ALARM_HIS where ALARM_ID = ?", id).size());
	}

	@Test
	public void aUserSeesOnlyTheAlarmsUnderTheObjectsOfItsRoles() {
		String id = fm.alert(event(host, "temp", 2, "too hot"));
		SecurityManager security = (SecurityManager) WebApp.bean("securityManager");
		RoleInfo role = security.createRole("fm viewer");
		security.authorize("fmuser", role.getId());
		security.addPrivilege(role.getId(), "被管对象域", new String[] { "/32000" }, new String[0], "r");
		AlarmFilterInfo filter = ids(id);
		filter.setUserId("fmuser");
		assertEquals(0, fm.fecthAlarm(filter).length);
		security.addPrivilege(role.getId(), "被管对象域", new String[] { "/" + host.getDotPath().replace('.', '/') }, new String[0], "r");
		assertEquals(1, fm.fecthAlarm(filter).length);
		// another role's exclusion does not take away what this role grants
		RoleInfo allButHost = security.createRole("fm all but host");
		security.authorize("fmuser", allButHost.getId());
		security.addPrivilege(allButHost.getId(), "被管对象域", new String[] { "/" }, new String[] { "/" + host.getDotPath().replace('.', '/') }, "r");
		assertEquals(1, fm.fecthAlarm(filter).length);
	}

	@Test
	public void anAbnormalObjectsAlarmIsFilteredAndCanBeRecovered() {
		MoInfo sick = mo("fmtest.host", "fm sick");
		((ConfigManager) WebApp.bean("configManager")).updateMoState(sick.getId(), "0", false);
		String id = fm.alert(event(sick, "disk", 2, "disk full"));
		assertEquals("61", String.valueOf(row("TF_TT_ALARM_IGNORE", id).get("IGNORE_TYPE")));
		assertNull(row("TF_TT_ALARM", id));
		fm.recoverIgnoreAlarm(new String[] { id }, "admin");
		assertNull(row("TF_TT_ALARM_IGNORE", id));
		assertEquals("disk full", row("TF_TT_ALARM", id).get("ALARM_CONTENT"));
	}
}
