package com.ralsarex.toptea.sysmgr.ccm.action;

import static com.ralsarex.toptea.sysmgr.ccm.CollectConfigManagerTest.createMo;
import static com.ralsarex.toptea.sysmgr.ccm.CollectConfigManagerTest.printed;
import static com.ralsarex.toptea.sysmgr.ccm.CollectConfigManagerTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsarex.toptea.sysmgr.agent.AgentManager;
import com.ralsarex.toptea.sysmgr.agent.AgentManagerTest;
import com.ralsarex.toptea.sysmgr.agent.impl.AgentOperProxy;
import com.ralsarex.toptea.sysmgr.agent.service.ServiceState;
import com.ralsarex.toptea.sysmgr.ccm.CcmAnalyzer;
import com.ralsarex.toptea.sysmgr.ccm.CollectConfigManagerTest;
import com.ralsarex.toptea.sysmgr.ccm.RawDataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.test.Client;
import com.ralsarex.toptea.test.WebApp;

public class CcmActionTest {
	static final String SAVE = "/ccm.do?method=saveTempTemplate";
	static Client c;

	@BeforeClass
	public static void start() {
		CollectConfigManagerTest.start();
		c = WebApp.login();
	}

	/** The print template posted as the editor does: objects of the type print their ip, the first one never. */
	static String save(String type, MoInfo off) {
		return c.post(SAVE, "serviceId", "printConsoleService", "templatePeriod", "0 0 0 * * ?", "modulenum", "0",
				"module", "0", "metaId0", type, "metaName0", "主机", "moduleperiod0", "", "toPrint0", "ip",
				"formula0", type + ".cpu=load", "moperiod0", off.getId() + ";;禁止");
	}

	@Test
	public void aTemplateIsSavedFromTheEditorAndRemoved() throws Exception {
		MoInfo off = createMo("ccmweb", "ccm-w1", "10.0.1.1");
		createMo("ccmweb", "ccm-w2", "10.0.1.2");
		save("ccmweb", off);
		// a formula left empty is saved too
		assertTrue(c.post(SAVE, "serviceId", "printConsoleService", "templatePeriod", "0 0 0 * * ?", "modulenum", "0", "module", "0",
				"metaId0", "ccmweb", "metaName0", "主机", "moduleperiod0", "", "toPrint0", "ip", "formula0", "ccmweb.cpu=").contains("保存模板成功！"));
		// saved again: it replaces the stored one
		assertTrue(save("ccmweb", off).contains("保存模板成功！"));
		assertEquals("#", WebApp.query("select PERIOD from TD_TT_MODULE_PERIOD where MO_ID=?", off.getId()).get(0).get("PERIOD"));
		assertEquals("load", WebApp.query("select VALUE from TD_TT_MODULE_BACK where TYPE='ccmweb' and PERF='cpu'").get(0).get("VALUE"));
		assertEquals(1, WebApp.query("select * from TD_TT_MODULE where TEMPLATE_ID='printConsoleService' and NAME='主机'").size());
		assertEquals(set("10.0.1.2"), printed());
		assertTrue(c.get("/ccm/template.jsp?serviceId=printConsoleService").contains("value=\"ccmweb.cpu=load\""));

		c.post(SAVE, "serviceId", "printConsoleService");
		assertEquals(0, WebApp.query("select * from TD_TT_MODULE where TEMPLATE_ID='printConsoleService'").size());
		assertEquals(0, printed().size());
	}

	/** An entry left without its value on the editor binds nothing; the template is still saved. */
	@Test
	public void entriesWithoutAValueAreLeftOut() throws Exception {
		MoInfo mo = createMo("ccmbare", "ccm-b1", "10.0.3.1");
		try {
			assertTrue(c.post(SAVE, "serviceId", "printConsoleService", "templatePeriod", "0 0 0 * * ?", "modulenum", "0", "module", "0",
					"metaId0", "ccmbare", "metaName0", "主机", "moduleperiod0", "", "toPrint0", "ip", "moperiod0", mo.getId()).contains("保存模板成功！"));
			assertEquals(0, WebApp.query("select * from TD_TT_MODULE_PERIOD where MO_ID=?", mo.getId()).size());
			assertTrue(c.post(SAVE, "serviceId", "printConsoleService", "templatePeriod", "0 0 0 * * ?", "modulenum", "0", "module", "0",
					"metaId0", "ccmbare", "metaName0", "主机", "moduleperiod0", "", "toPrint0", "ip", "formula0", "").contains("保存模板成功！"));
			assertEquals(0, WebApp.query("select * from TD_TT_MODULE_BACK where TYPE='ccmbare'").size());
		} finally {
			c.post(SAVE, "serviceId", "printConsoleService");
		}
	}

	/** 内置周期 on a remote agent's template: the agent is sent "!" and lists the service. */
	@Test
	public void theBuiltInPeriodReachesTheRemoteAgent() throws Exception {
		AgentManagerTest.registered();
		c.submit("POST", SAVE, "GBK", "serviceId", "remoteScriptService", "modulenum", "0", "templatePeriod", "内置周期",
				"module", "0", "metaId0", "host", "metaName0", "主机", "moduleperiod0", "", "hostId0", "'stub-agent'");
		try {
			String expr = null;
			for (ServiceState s : ((AgentOperProxy) WebApp.bean("agentOperProxy")).getServiceStateList("stub-agent")) {
				expr = "remoteScriptService_0".equals(s.getId()) ? s.getScheduleExpr() : expr;
			}
			assertEquals("!", expr);
		} finally {
			c.submit("POST", SAVE, "GBK", "serviceId", "remoteScriptService");
		}
	}

	@Test
	public void theAnalysisOfAnObjectShowsItsTemplatesAndFields() throws Exception {
		MoInfo mo = createMo("ccmpage", "ccm-p1", "10.0.2.1");
		save("ccmpage", createMo("ccmpage", "ccm-p2", "10.0.2.2"));
		try {
			RawDataInfo raw = new RawDataInfo(((AgentManager) WebApp.bean("agentManager")).getServiceOrderByTemplate("printConsoleService")[0].getId());
			raw.addPerformance(mo.getId(), "cpu");
			((CcmAnalyzer) WebApp.bean("ccmAnalyzer")).addCcmInfo(raw);
			String page = c.get("/ccm.do?method=analyzeCcmInfo&id=" + java.net.URLEncoder.encode(mo.getId(), "UTF-8"));
			assertTrue(page, page.contains("<td>printConsoleService</td><td>定时打印</td>"));
			assertTrue(page, page.contains("<tr><td>cpu</td><td>定时打印</td>"));
		} finally {
			c.post(SAVE, "serviceId", "printConsoleService");
		}
	}
}
