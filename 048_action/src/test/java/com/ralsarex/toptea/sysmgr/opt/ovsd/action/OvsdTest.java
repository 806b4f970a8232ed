package com.ralsarex.toptea.sysmgr.opt.ovsd.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.SenderTest;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class OvsdTest {

	@BeforeClass
	public static void start() {
		WebApp.start();
		WebApp.update("INSERT INTO uovsd.itsm_persons (per_name, per_primarytelnr) VALUES ('张三', '13900048001'), ('李四', '13900048002')");
		WebApp.update("INSERT INTO uovsd.itsm_workgroups (wog_name) VALUES ('noc')");
		WebApp.update("INSERT INTO uovsd.rep_codes (rcd_oid, rcd_subtype) VALUES (1, 743309330), (2, 854589446)");
		WebApp.update("INSERT INTO uovsd.rep_codes_text VALUES (1, 2052, '处理中'), (2, 2052, '已派发')");
		WebApp.update("INSERT INTO vf_tt_ovsd_event VALUES (48001, '服务器宕机', '处理中', '张三', '故障', TIMESTAMP '2024-03-01 10:00:00', '李四', 'noc', '否', TIMESTAMP '2024-03-02 09:00:00'),"
				+ " (48002, '链路中断', '关闭', '张三', '故障', TIMESTAMP '2024-03-01 11:00:00', '李四', 'noc', '否', TIMESTAMP '2024-03-03 09:00:00'),"
				+ " (48003, '磁盘告警', '处理中', '张三', '告警', TIMESTAMP '2024-03-02 08:00:00', '李四', 'noc', '是', TIMESTAMP '2024-03-02 09:00:00'),"
				+ " (48004, '机房断电', '处理中', '张三', '故障', TIMESTAMP '2024-03-01 12:00:00', '李四', 'idc', '否', TIMESTAMP '2024-03-01 13:00:00')");
	}

	@Test
	public void searchFormListsUsersGroupsAndTheStatesOfTheType() {
		Client c = WebApp.login();
		String page = c.get("/ovsd/search.do?method=getSearch&type=event");
		assertTrue(page, page.contains("李四") && page.contains("noc") && page.contains("处理中"));
		assertFalse(page.contains("已派发"));
		assertTrue(c.get("/ovsd/search.do?method=getSearch&type=order").contains("没有这种工单类型"));
	}

	@Test
	public void searchFiltersByGroupStateAndDay() {
		String page = WebApp.login().get("/ovsd/search.do?method=getResult&type=event&asker=-&receiver=-&group=noc"
				+ "&state=%241&dateType=1&startDay=2024-03-01&endDay=2024-03-01");
		assertTrue(page, page.contains("服务器宕机") && page.contains("当前处理人"));
		assertFalse(page.contains("链路中断") || page.contains("磁盘告警") || page.contains("机房断电"));
	}

	@Test
	public void detailShowsEveryColumnOfTheOrder() {
		String page = WebApp.login().get("/ovsd/search.do?method=showDetail&type=event&id=48003");
		assertTrue(page, page.contains("磁盘告警") && page.contains("工单修改时间") && page.contains("2024-03-02 09:00:00"));
	}

	@Test
	public void remindsTheAssigneesOfOpenEventsBySms() {
		((IncidentsRemindService) WebApp.bean("incidentsRemindService")).run();
		assertEquals("您的名下还有未处理的ovsd工单，请及时处理。", SenderTest.submitsTo("13900048002").get(0).content);
		assertTrue(SenderTest.submitsTo("13900048001").isEmpty());
	}
}
