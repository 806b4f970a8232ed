package com.ralsarex.toptea.sysmgr.ovsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.ovsdmgr.mgr.OVSDPersonManager;
import com.ralsarex.toptea.sysmgr.agent.Packet;
import com.ralsarex.toptea.sysmgr.event.TopicEventCenter;
import com.ralsarex.toptea.sysmgr.fm.AlarmManager;
import com.ralsarex.toptea.sysmgr.fm.EventInfo;
import com.ralsarex.toptea.sysmgr.fm.responsible.ResponsibleManagerTest;
import com.ralsarex.toptea.test.WebApp;

/** The OVSD link on the service desk stand-in: incidents, accounts, workgroups and the work orders that clear alarms. */
public class OvsdInteractionTest {
	static OvsdInteraction ovsd;

	@BeforeClass
	public static void start() {
		WebApp.start();
		ovsd = (OvsdInteraction) WebApp.bean("ovsdInteraction");
		if (!WebApp.query("SELECT * FROM uovsd.rep_accounts WHERE acc_loginname = 'jdoe'").isEmpty()) {
			return;
		}
		WebApp.update("INSERT INTO uovsd.rep_accounts (acc_oid, acc_loginname, acc_password, acc_showname, acc_nameduser) VALUES"
				+ " (1, 'jdoe', ?, '值班员', 1), (2, 'wangwu', ?, '王五', 1), (3, 'system', ?, '系统', 1)",
				Base64.encodeBase64String("jdoe-pw".getBytes()), Base64.encodeBase64String("ww-pw".getBytes()),
				Base64.encodeBase64String("PASSWORD_PLACEHOLDER".getBytes()));
		WebApp.update("INSERT INTO uovsd.itsm_organizations VALUES (1, '运维部')");
		WebApp.update("INSERT INTO uovsd.itsm_persons (per_oid, per_name, per_acc_oid, per_org_oid) VALUES (11, '值班员', 1, 1), (12, '王五', 2, 1)");
		WebApp.update("INSERT INTO uovsd.itsm_per_custom_fields VALUES (11, NULL), (12, NULL)");
		WebApp.update("INSERT INTO uovsd.itsm_members VALUES (11, 1301), (12, 1302)");
		WebApp.update("INSERT INTO uovsd.rep_codes (rcd_oid, rcd_rcd_oid, rcd_subtype) VALUES (21, NULL, 1001), (22, 21, 1001)");
		WebApp.update("INSERT INTO uovsd.rep_codes_text VALUES (21, 2052, '主机'), (22, 2052, 'Linux')");
		WebApp.update("INSERT INTO uovsd.itsm_codes VALUES (31, NULL, 1002)");
		WebApp.update("INSERT INTO uovsd.itsm_codes_locale VALUES (31, 2052, '硬件')");
	}

	@Test
	public void anIncidentIsOpenedAssignedAndUpdated() {
		Long id = ovsd.addIncident("磁盘满", "主机磁盘满", 3, System.currentTimeMillis(), "", "一般", "低", "主机/Linux", "硬件", "wangwu");
		assertEquals("[22, 31]", WebApp.query("SELECT inc_cat_oid, inc_cla_oid FROM uovsd.itsm_incidents WHERE inc_id = ?", id)
				.get(0).values().toString());
		assertEquals("分配到一线", ovsd.getIncidentStatus(id.toString()));
		assertEquals("王五", ovsd.getIncidentAssignToPerson(id.toString()));
		assertEquals(1, ovsd.updateIncident(id.toString(), "已更换磁盘"));
		String page = WebApp.login().get("/ovsd/search.do?method=showDetail&type=event&id=" + id);
		assertTrue(page, page.contains("主机磁盘满") && page.contains("王五") && page.contains("一线") && page.contains("值班员"));
		assertTrue(WebApp.query("SELECT inc_text FROM uovsd.itsm_incidents WHERE inc_id = ?", id).get(0).toString().contains("已更换磁盘"));
		assertEquals("{jdoe=值班员}", ovsd.getHelpDeskUser().toString());
		assertEquals("[主机, Linux]", ovsd.getSystype().toString());
		assertEquals("[硬件]", ovsd.getIncidentClassification().toString());
	}

	@Test
	public void accountsAndWorkgroups() {
		OvsdUser users = (OvsdUser) WebApp.bean("ovsdUser");
		assertEquals(1, users.getLoginCount("王"));
		assertEquals("王五", users.getLoginUser("", 2, 1).get(0).getLoginName());
		assertEquals("运维部", users.getUserByLoginId("wangwu").getGroupName());
		assertArrayEquals(new String[] { "jdoe" }, users.getHelpDeskUsers());
		OVSDPersonManager persons = (OVSDPersonManager) WebApp.bean("ovsdPersonManager");
		assertTrue(persons.personIsInWorkgroup("wangwu", "YX", true));
		assertFalse(persons.personIsInWorkgroup("wangwu", "BZT", true));
	}

	static String alarm(String workId) {
		EventInfo e = new EventInfo();
		e.setMoId(ResponsibleManagerTest.mo("ovsdtest.host", workId, null, workId).getId());
		e.setSource("ovsdtest");
		e.setCode("down");
		e.setGrade(3);
		e.setContent("down");
		e.setTime(System.currentTimeMillis());
		AlarmManager fm = (AlarmManager) WebApp.bean("alarmManager");
		String id = fm.alert(e);
		fm.updateAlarmWorkInfo(id, workId, "open");
		return id;
	}

	static boolean cleared(String alarmId) throws InterruptedException {
		for (int i = 0; i < 100 && !WebApp.query("SELECT * FROM TF_TT_ALARM WHERE ALARM_ID = ?", alarmId).isEmpty(); i++) {
			Thread.sleep(100);
		}
		return WebApp.query("SELECT * FROM TF_TT_ALARM WHERE ALARM_ID = ?", alarmId).isEmpty();
	}

	@Test
	public void aFinishedWorkOrderClearsItsAlarm() throws Exception {
		String onTopic = alarm("ovsd-7001");
		((TopicEventCenter) WebApp.bean("topicEventCenter")).publishEvent(OvsdListener.TOPIC,
				new Packet("host", OvsdListener.TOPIC, "ovsd-7001\n", "ovsd", ""));
		assertTrue(cleared(onTopic));
		String inFolder = alarm("ovsd-7002");
		File dir = new File(System.getProperty("toptea.home"), "ovsd");
		dir.mkdirs();
		new File(dir, "ovsd-7002").createNewFile();
		((ScanOvsdWorkDir) WebApp.bean("scanOvsdWorkDir")).run();
		assertTrue(cleared(inFolder));
		assertFalse(new File(dir, "ovsd-7002").exists());
	}
}
