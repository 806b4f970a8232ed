package com.ralsarex.toptea.cm.blacknum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.cm.status.CheckStatusService;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.fm.responsible.ResponsibleInfo;
import com.ralsarex.toptea.sysmgr.fm.responsible.ResponsibleManager;
import com.ralsarex.toptea.sysmgr.fm.responsible.ResponsibleManagerTest;
import com.ralsarex.toptea.sysmgr.ovsd.OvsdInteractionTest;
import com.ralsarex.toptea.test.WebApp;

/** Black-number monitor points and shielded objects raising OVSD incidents for their responsible person. */
public class MoBlackNumTest {

	@BeforeClass
	public static void start() {
		OvsdInteractionTest.start();
	}

	static List<Map<String, Object>> incidents(String title) {
		return WebApp.query("SELECT * FROM vf_tt_ovsd_event WHERE 事件标题 = ? AND 分配对象 = '王五'", title);
	}

	@Test
	public void anObjectNewUnderAnEnabledPointRaisesAnIncident() throws Exception {
		MoBlackNumManager manager = (MoBlackNumManager) WebApp.bean("moBlackNumManager");
		int count = manager.getBlackNumberCount();
		MoInfo point = ResponsibleManagerTest.mo("blacknumtest.net", "黑号码网", null, "黑号码网");
		manager.addMoByBlackNum(point);
		assertEquals(count + 1, manager.getBlackNumberCount());
		assertEquals(1, manager.updateMoBlackNum("[{\"path\":\"" + point.getDotPath()
				+ "\",\"isUsed\":\"1\",\"childLen\":\"2\",\"responsible\":\"wangwu=王五\"}]"));
		assertEquals("[1, 2, wangwu]", WebApp.query("SELECT ISUSED, CHILDLEN, RESPONSIBLE FROM TF_TT_MO_RESPONSIBLE WHERE PATH = ?",
				point.getDotPath()).get(0).values().toString());
		MoInfo host = ResponsibleManagerTest.mo("blacknumtest.net", "黑号码主机", point, "黑号码主机");
		manager.addMoByBlackNum(host);
		assertEquals(1, incidents("新增监控点:/blacknumtest.net/黑号码网/黑号码主机").size());
		manager.addMoByBlackNum(ResponsibleManagerTest.mo("blacknumtest.net", "黑号码进程", host, "黑号码进程"));
		assertEquals(0, incidents("新增监控点:/blacknumtest.net/黑号码网/黑号码主机/黑号码进程").size());
		List<MoBlackNumInfo> points = manager.queryAllMonitorObjects();
		assertEquals(manager.getBlackNumberCount(), points.size());
		assertEquals(points.subList(1, 2), manager.queryAllMonitorObjects(1, 1));
	}

	@Test
	public void anObjectShieldedOverADayRaisesAnIncident() throws Exception {
		// shielded first with a note whose own brackets hold no time: the run skips it and goes on
		MoInfo noted = ResponsibleManagerTest.mo("host", "括号主机", null, "括号主机");
		assertTrue(WebApp.login().post("/cm/cm.do?method=addMoState", "moid", noted.getId(), "before", "1", "later", "4",
				"timerCtrol", "0", "note", "[weekend] upgrade").contains("操作成功！"));
		MoInfo host = ResponsibleManagerTest.mo("host", "屏蔽主机", null, "屏蔽主机");
		ResponsibleInfo info = new ResponsibleInfo();
		info.setMoId(host.getId());
		info.setResponsible1("wangwu");
		((ResponsibleManager) WebApp.bean("responsibleManager")).save(info);
		// shielded through the object's form, then dated back over a day
		assertTrue(WebApp.login().post("/cm/cm.do?method=addMoState", "moid", host.getId(), "before", "1", "later", "4",
				"timerCtrol", "0").contains("操作成功！"));
		assertEquals(1, WebApp.update("UPDATE TF_TT_MO SET STATE_NOTES = '屏蔽[2020-01-01 08:00:00]' WHERE ID = ? AND STATE = '4'",
				host.getId()));
		((CheckStatusService) WebApp.bean("checkStatusService")).run();
		assertEquals(1, incidents("主机(数据库)/主机/屏蔽主机屏蔽超时").size());
	}
}
