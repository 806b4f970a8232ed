package com.ralsarex.toptea.sysmgr.fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.auc.domain.impl.UserGroupManagerImpl;
import com.ralsarex.toptea.sysmgr.SenderTest;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.pdm.AlarmDurationRule;
import com.ralsarex.toptea.sysmgr.fm.pdm.AlarmDurationRuleManager;
import com.ralsarex.toptea.test.WebApp;

/** The alarm duration reminder (031_fm) through its bean in the running program. */
public class DurationReminderTest {

	@BeforeClass
	public static void start() {
		AlarmManagerTest.start();
		WebApp.update("INSERT INTO TF_TT_USERS (ID, NAME, PASSWORD, MOBILE) VALUES ('durationwatch', 'watch', 'x', '13900000031')");
		((UserGroupManagerImpl) WebApp.bean("userGroupManager")).fireUserGroupChanged();
	}

	/** An event whose collection took the given milliseconds. */
	static EventInfo collected(MoInfo mo, String code, long millis) {
		EventInfo e = AlarmManagerTest.event(mo, code, 2, code + " late");
		long now = System.currentTimeMillis();
		e.setProcessTime("0-" + (now - millis) + "-1-" + now);
		return e;
	}

	@Test
	public void tooManySlowAlarmsRaiseAnAlarmAndSendSms() throws Exception {
		AlarmDurationRuleManager manager = (AlarmDurationRuleManager) WebApp.bean("alarmDurationRuleManager");
		MoInfo remind = AlarmManagerTest.mo("fmtest.remind", "duration remind");
		AlarmDurationRule[] rules = manager.loadRules();
		rules[1].setMaxAlarmDuration(60000);
		rules[1].setMaxAlarmCount(1);
		rules[1].setRemindMoDn(remind.getDn());
		rules[1].setRemindAlarmGrade(3);
		rules[1].setRemindSendUser("durationwatch");
		assertTrue(manager.saveRules(rules));
		assertEquals(1, WebApp.query("SELECT * FROM TD_TT_ALARM_DURATION_REMIND WHERE ALARM_DURATION_TYPE = 1 AND ALARM_COUNT_MAX = 1").size());

		AlarmManagerTest.fm.alert(collected(AlarmManagerTest.host, "slow1", 90000));
		AlarmManagerTest.fm.alert(collected(AlarmManagerTest.host, "slow2", 90000));
		AlarmManagerTest.fm.alert(collected(AlarmManagerTest.host, "quick", 1000));
		for (int i = 0; i < 50 && manager.getCount()[1] < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, manager.getCount()[1]);
		manager.run();

		List<Map<String, Object>> raised = WebApp.query("SELECT * FROM TF_TT_ALARM WHERE MO_ID = ? AND ALARM_CODE = 'durationRule'", remind.getId());
		assertEquals("【采集时长】大于【60】秒的告警数超过【1】条，当前值为【2】", raised.get(0).get("ALARM_CONTENT"));
		assertEquals("3", String.valueOf(raised.get(0).get("ALARM_CURRENTGRADE")));
		assertEquals(raised.get(0).get("ALARM_CONTENT"), SenderTest.submitsTo("13900000031").get(0).content);
		assertEquals(0, manager.getCount()[1]);
	}
}
